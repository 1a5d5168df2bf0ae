package nl.gallafen.ftdi.usb;

public final class DeviceInfo {
    public String getDescription() {
        throw null;
    }

    public boolean isOpen() {
        throw null;
    }
}
