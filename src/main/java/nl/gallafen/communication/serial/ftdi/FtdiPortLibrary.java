/*
 * PortLibrary for FTDI devices, built on FtdiDevice. listPorts turns each device the driver lists
 * into a PortInfo through FtdiPortSource. openPort opens the first unopened device whose serial
 * number matches and wraps it in an FtdiPort. Listing and lookup lock this library instance.
 * Library and driver versions are logged only in verbose mode at config level.
 */
package nl.gallafen.communication.serial.ftdi;

import app.project.Version;
import app.util.ImmutableList2;
import app.util.Platform;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.gallafen.communication.serial.AbstractSerialPortType;
import nl.gallafen.communication.serial.PortInfo;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.SerialConnection;
import nl.gallafen.ftdi.usb.DeviceInfo;
import nl.gallafen.ftdi.usb.FtdiDevice;
import nl.gallafen.ftdi.usb.FtdiException;

public final class FtdiPortLibrary extends AbstractSerialPortType {

    private static Logger log = Logger.getLogger(FtdiPortLibrary.class.getName());

    public FtdiPortLibrary() {
        super(PortType.FTDI);
        // Version logging runs only when config logging is on and the platform is verbose. A
        // failed version read is printed and does not stop construction.
        if (log.isLoggable(Level.CONFIG) && Platform.current().getSettings().isVerbose()) {
            try {
                Version version = FtdiDevice.getLibraryVersion();
                log.config("FTDI library version: " + version.formatWithSeparator(""));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void logDriverInfo(FtdiDevice device) {
        if (log.isLoggable(Level.CONFIG) && Platform.current().getSettings().isVerbose()) {
            try {
                Version version = device.getDriverVersion();
                int comPort = device.getComPortNumber();
                log.config("FTDI driver version: " + version.formatWithSeparator(""));
                log.config("COM port number: " + comPort);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private FtdiDevice findDevice(String serialNumber) throws IOException {
        // Listing and opening happen under one lock, so two callers of this library cannot both
        // pick the same unopened device. The nested synchronized listDevices reenters the same
        // lock.
        synchronized (this) {
            DeviceInfo[] devices = listDevices();
            // With no devices, null is returned and openPort reports the port as not found.
            if (devices.length <= 0) {
                return null;
            }
            // The first listed device with this serial number that no one has open is opened.
            for (DeviceInfo device : devices) {
                if (!device.isOpen() && device.getSerialNumber().equals(serialNumber)) {
                    return FtdiDevice.open(device);
                }
            }
            return null;
        }
    }

    private synchronized DeviceInfo[] listDevices() throws FtdiException {
        return FtdiDevice.listDevices();
    }


    @Override
    public ImmutableList2<PortInfo> listPorts() {
        try {
            DeviceInfo[] devices = listDevices();
            // The list is generated from the device array with one entry per device. A listing
            // failure gives an empty list instead of an exception.
            return ImmutableList2.generate(new FtdiPortSource(this, devices), devices.length);
        } catch (IOException e) {
            return ImmutableList2.empty();
        }
    }


    @Override
    public SerialConnection openPort(String portName, PortType type, String serialNumber, int baudRate)
            throws FileNotFoundException {
        // The first argument is matched against device serial numbers, and the third becomes the
        // FtdiPort's name. An unsupported type, no matching unopened device, or a driver
        // IOException all end in FileNotFoundException; for a driver IOException, its message is
        // kept.
        if (supportsType(type)) {
            try {
                FtdiDevice device = findDevice(portName);
                if (device != null) {
                    logDriverInfo(device);
                    return new FtdiPort(device, serialNumber, baudRate);
                }
            } catch (IOException ex) {
                throw new FileNotFoundException(ex.getMessage());
            }
        }
        throw new FileNotFoundException("Cannot find port '" + portName + "' for interface " + serialNumber);
    }
}
