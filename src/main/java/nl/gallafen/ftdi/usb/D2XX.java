/*
 * Binds the d2xx native library. The library is loaded once, when the class initialises, and each
 * instance registers the USB vendor and product ids the library should look for before FtdiDevice
 * makes any native device call. FtdiDevice treats a native result from -1 to -19 as a negated
 * FtdiStatus and any other value as data.
 */
package nl.gallafen.ftdi.usb;

import app.util.Platform;

/**
 * Interface for the FTDI USB-Serial converter library (d2xx).
 */
final class D2XX {

    /**
     * False when loading fails, in which case the constructor registers nothing.
     */
    private static final boolean available = Platform.loadLibrary("d2xx");

    public D2XX() {
        // register the vendor and product ids of the supported devices with the library
        if (isAvailable()) {
            String name = System.getProperty("d2xx.name");
            // With no d2xx.name property, all six id pairs are registered. Otherwise only the
            // first pair whose key occurs in the lower-cased name is registered, testing keys in
            // the order below, and none is registered when no key matches.
            if (name == null) {
                setVIDPID(0x0403, 0x91D0);
                setVIDPID(0x0403, 0xBFDD);
                setVIDPID(0x0403, 0xBFD8);
                setVIDPID(0x0403, 0xCB20);
                setVIDPID(0x0403, 0x9838);

                setVIDPID(0x0403, 0x7908);
            } else {
                String lc = name.toLowerCase();
                // For example, a name of "Board-16XN" lowercases to "board-16xn" and registers
                // only 0x0403/0x9838.
                if      (lc.contains("rmx"))      setVIDPID(0x0403, 0x91D0);
                else if (lc.contains("calnevan"))    setVIDPID(0x0403, 0xBFDD);
                else if (lc.contains("opendcc"))  setVIDPID(0x0403, 0xBFD8);
                else if (lc.contains("mobasbs"))  setVIDPID(0x0403, 0xCB20);
                else if (lc.contains("16xn"))     setVIDPID(0x0403, 0x9838);
                else if (lc.contains("tams88"))   setVIDPID(0x0403, 0x7908);
            }
        }
    }
    
    public static boolean isAvailable() {
        return available;
    }

    // ---------------------------------------------------

    native DeviceInfo[] createDeviceInfoList();

    /**
     * Opens the device with this serial number: a handle, or a negated FtdiStatus code.
     */
    native long open(String serialNumber);

    // ---------------------------------------------------

    native int getLibraryVersion();

    native int setChars(long handle, byte xon, boolean flag1, byte xoff, boolean flag2);

    native int setLatencyTimer(long handle, int buffer);

    native int setTimeouts(long handle, int read, int write);

    native int setBaudrate(long handle, int baudrate);

    native int setDataCharacteristics(long handle, int bits, int stop, int parity);

    native int setFlowControl(long handle, int flow);

    native int setRTS(long handle, boolean rts);

    native int purge(long handle, int flags);

    native int close(long handle);

    native int read(long handle, byte[] data, int start, int len);

    native int write(long handle, byte[] data, int start, int len);

    native int setUSBParameters(long handle, int in, int out);

    native int getComPortNumber(long handle);

    native int getDriverVersion(long handle);

    native int getModemStatus(long handle);

    native int getQueueStatus(long handle);

    // ---------------------------------------------------

    native int setVIDPID(int vid, int pid);

}
