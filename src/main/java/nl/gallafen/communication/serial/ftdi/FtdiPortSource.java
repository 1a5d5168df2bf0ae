/*
 * Builds, for a list index, the PortInfo of the device at that position in a fixed device array,
 * so listPorts can generate its list by index.
 */
package nl.gallafen.communication.serial.ftdi;

import app.util.ImmutableList2;

import nl.gallafen.communication.serial.PortInfo;
import nl.gallafen.ftdi.usb.DeviceInfo;

class FtdiPortSource implements ImmutableList2.IndexFunction {

    final FtdiPortLibrary owner;
    final DeviceInfo[] devices;

    FtdiPortSource(FtdiPortLibrary library, DeviceInfo[] devices) {
        this.owner = library;
        this.devices = devices;
    }

    @Override
    public Object elementAt(int index) {
        return getPort(index);
    }

    public PortInfo getPort(int index) {
        // An index outside the array throws ArrayIndexOutOfBoundsException.
        DeviceInfo device = devices[index];
        return PortInfo.fromFtdiDevice(device);
    }
}
