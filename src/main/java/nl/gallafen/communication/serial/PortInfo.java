/*
 * Holds one port as a port library reports or names it: its type, name, display description,
 * address, serial number and a USB flag. The static factories fill every text field they do not
 * take as a parameter with an empty string. Equality and hashing use only the type and the name.
 * Two entries for the same port therefore compare equal even when their description, address or
 * serial number differ.
 */
package nl.gallafen.communication.serial;

import nl.gallafen.communication.serial.display.PortDescription;
import nl.gallafen.ftdi.usb.DeviceInfo;

public final class PortInfo {

    private final PortType type;
    private final String name;
    private final String description;
    private final String address;
    private final String serialNumber;
    private final boolean usb;

    public PortInfo(PortType type, String name, String description, String address, String serialNumber, boolean usb) {
        this.type = type;
        this.name = name;
        this.description = description;
        this.address = address;
        this.serialNumber = serialNumber;
        this.usb = usb;
    }

    public static PortInfo createRs232(String name, String description) {
        return new PortInfo(PortType.RS232, name, description, "", "", false);
    }

    /**
     * The display name becomes the description and the detail becomes the serial number, yet the
     * type is still RS232 and the USB flag false.
     */
    public static PortInfo createFromDetails(String name, PortDescription details) {
        return new PortInfo(PortType.RS232, name, details.getDisplayName(), "", details.getDetail(), false);
    }

    public static PortInfo createOfType(PortType type, String name) {
        return new PortInfo(type, name, "", "", "", false);
    }

    public static PortInfo createUsb(PortType type, String name, String description, String address, String serialNumber) {
        return new PortInfo(type, name, description, address, serialNumber, true);
    }

    /**
     * An FTDI device is named by its serial number, which FtdiPortLibrary.openPort looks up; the
     * address is its USB location id.
     */
    public static PortInfo fromFtdiDevice(DeviceInfo device) {
        // The location is written as lowercase hex without a prefix, so a location of 418 gives
        // the address "1a2".
        return createUsb(PortType.FTDI, device.getSerialNumber(), device.getDescription(), Integer.toHexString(device.getLocation()), device.getSerialNumber());
    }

    public static PortInfo createWithAddress(String name, String address) {
        return new PortInfo(PortType.RS232, name, "", address, "", false);
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public final String getDescription() {
        return this.description;
    }


    public final String getName() {
        return this.name;
    }


    public final String getAddress() {
        return this.address;
    }

    public final PortType getType() {
        return this.type;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        Class objClass = obj.getClass();
        // An exact class match is needed, so only a PortInfo can be equal.
        if (PortInfo.class != objClass) {
            return false;
        }
        PortInfo other = (PortInfo) obj;
        // Description, address, serial number and the USB flag are ignored, and a null name here
        // throws NullPointerException.
        return this.type == other.getType() && this.name.equals(other.getName());
    }

    public boolean isUsb() {
        return usb;
    }

    @Override
    public int hashCode() {
        // XOR of the same two fields that equals compares keeps equal ports at equal hashes.
        return this.type.hashCode() ^ this.name.hashCode();
    }

    @Override
    public String toString() {
        return "Port (" + this.type + "): " + this.name + " / " + this.description;
    }
}
