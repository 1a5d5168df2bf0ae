package nl.gallafen.ftdi.usb;

/**
 * One entry of the d2xx device list, as the native createDeviceInfoList makes it.
 */
public final class DeviceInfo {
    /**
     * Bit 0 set: the device is open.
     */
    private final int flags;
    private final int location;
    private final String serialNumber;
    private final String description;

    DeviceInfo(int flags, int location, String serialNumber, String description) {
        this.flags = flags;
        this.location = location;
        this.serialNumber = serialNumber;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getLocation() {
        return location;
    }

    public boolean isOpen() {
        return (flags & 1) != 0;
    }
}
