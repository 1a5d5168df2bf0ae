/*
 * Wraps one open d2xx handle. open turns a device from listDevices into a handle, and the instance
 * methods pass that handle to the native calls and turn negative status results into IOExceptions.
 * The shared D2XX instance is created when the class initialises, which registers the device ids
 * before any listing or opening. Once close has run, every method that calls ensureOpen fails with
 * EOFException.
 */
package nl.gallafen.ftdi.usb;

import app.project.Version;
import app.util.TextFormatter;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.StopBits;

/**
 * Access to an FTDI device through the d2xx library.
 */
public final class FtdiDevice {

    private static Logger LOG = Logger.getLogger(FtdiDevice.class.getName());
    private static final D2XX library = new D2XX();

    private static void checkStatus(int value) throws IOException {
        // Only -1 through -19 count as errors, each read as a negated FtdiStatus code, so -2 gives
        // DEVICE_NOT_FOUND. Zero, positive counts and values of -20 or lower pass through.
        if (value < 0 && value > -20) {
            throw FtdiException.fromStatus(FtdiStatus.fromCode(-value));
        }
    }

    public static DeviceInfo[] listDevices() {
        DeviceInfo[] devices;
        // The listing is timed only when FINE logging is on.
        if (LOG.isLoggable(Level.FINE)) {
            long started = System.currentTimeMillis();
            devices = library.createDeviceInfoList();
            long elapsed = System.currentTimeMillis() - started;
            LOG.fine(elapsed + " ms to retrieve info list.");
        } else {
            devices = library.createDeviceInfoList();
        }
        return devices;
    }

    private static int decodeBcd(int value) {
        // Reads one byte as two decimal digits: 0x21 gives 21.
        return ((value >> 4) & 0x0F) * 10 + (value & 0x0F);
    }

    private static Version decodeVersion(int value) {
        // Takes one BCD byte per part from bits 16-23, 8-15 and 0-7, so 0x021228 gives the parts
        // 2, 12 and 28.
        return Version.of(decodeBcd(value >> 16), decodeBcd(value >> 8), decodeBcd(value));
    }

    public static Version getLibraryVersion() throws IOException {
        int value = library.getLibraryVersion();
        checkStatus(value);
        return decodeVersion(value);
    }

    public static boolean isAvailable() {
        return D2XX.isAvailable();
    }

    // ---------------------------------------------------


    private long handle;
    /**
     * Set once by close, and checked through isClosed by ensureOpen and by both streams.
     */
    private AtomicBoolean closed;

    private FtdiDevice(long handle) {
        this.handle = handle;
        this.closed = new AtomicBoolean();
    }

    /**
     * Opens the listed device by its serial number. A negative handle is a negated FtdiStatus.
     */
    public static FtdiDevice open(DeviceInfo info) throws IOException {
        long handle = library.open(info.getSerialNumber());
        if (handle < 0) {
            // A handle of -2, for example, throws for DEVICE_NOT_FOUND.
            throw FtdiException.fromStatus(FtdiStatus.fromCode((int) -handle));
        }
        return new FtdiDevice(handle);
    }

    private void ensureOpen() throws EOFException {
        if (isClosed()) throw new EOFException("FTDI device already closed");
    }

    public int read(byte[] data, int start, int length) throws IOException {
        ensureOpen();
        length = library.read(handle, data, start, length);
        // Returns the native count of bytes read; a status error throws instead of being returned
        // as a negative count.
        checkStatus(length);
        return length;
    }

    public void close() throws IOException {
        // compareAndSet lets only the first of any concurrent or repeated calls close the native
        // handle. If that native close fails, the device stays marked closed.
        if (closed.compareAndSet(false, true)) {
            checkStatus(library.close(handle));
        }
    }

    public void setChars(byte event, boolean enable1, byte error, boolean enable2) throws IOException {
        checkStatus(library.setChars(handle, event, enable1, error, enable2));
    }

    public void setLatencyTimer(int timeout) throws IOException {
        checkStatus(library.setLatencyTimer(handle, timeout));
    }

    public void setTimeouts(int read, int write) throws IOException {
        ensureOpen();
        checkStatus(library.setTimeouts(handle, read, write));
    }

    public void setBaudRate(BaudRate baudrate) throws IOException {
        ensureOpen();
        checkStatus(library.setBaudrate(handle, baudrate.getCode()));
    }

    public void setDataCharacteristics(DataBits bits, StopBits stop, Parity parity) throws IOException {
        ensureOpen();
        // d2xx stop bits: 0 = one stop bit, 2 = two stop bits
        int wordLen  = bits.getCode();
        // The word length goes through unchanged, and any stop bits other than TWO_BITS send 0.
        int stopBits = stop == StopBits.TWO_BITS ? 2 : 0;
        checkStatus(library.setDataCharacteristics(handle, wordLen, stopBits, parity.getCode()));
    }

    public void setFlowControl(FlowControl flow) throws IOException {
        ensureOpen();
        int value = 0;
        // RTS/CTS modes send 0x100, XON/XOFF modes send 0x400, and all other modes send 0; the
        // direction of a mode is not passed on.
        if      (flow.usesRts()) value = 0x100;
        else if (flow.usesXon()) value = 0x400;
        checkStatus(library.setFlowControl(handle, value));
    }

    public void setRts(boolean state) throws IOException {
        ensureOpen();
        checkStatus(library.setRTS(handle, state));
    }

    public void purge(boolean rx, boolean tx) throws IOException {
        int value = 0;
        // Receive adds 1 and transmit adds 2, so both give 3; with neither, no native call is
        // made.
        if (rx) value |= 1;
        if (tx) value |= 2;
        if (value != 0) {
            checkStatus(library.purge(handle, value));
        }
    }

    public int write(byte[] data, int start, int length) throws IOException {
        ensureOpen();
        length = library.write(handle, data, start, length);
        checkStatus(length);
        return length;
    }

    public void setUsbParameters(int in, int out) throws IOException {
        checkStatus(library.setUSBParameters(handle, in, out));
    }

    public int getComPortNumber() throws IOException {
        int result = library.getComPortNumber(handle);
        checkStatus(result);
        return result;
    }

    public Version getDriverVersion() throws IOException {
        int value = library.getDriverVersion(handle);
        checkStatus(value);
        return decodeVersion(value);
    }

    public ModemStatus getModemStatus() throws IOException {
        int status = library.getModemStatus(handle);
        checkStatus(status);
        // Only bits 4 to 7 of the status are kept in the returned ModemStatus.
        return ModemStatus.fromBits(status);
    }

    public int getQueueStatus() throws IOException {
        ensureOpen();
        int result = library.getQueueStatus(handle);
        checkStatus(result);
        return result;
    }

    public boolean isClosed() {
        return closed.get();
    }

    @Override
    public String toString() {
        return TextFormatter.toHexLong(handle, 8, "Device : handle=0x");
    }
}
