/*
 * Serial connection over an already opened FTDI device. connect pushes the buffer sizes,
 * characters, latency, timeouts and line settings held in the inherited settings to the device. It
 * then purges the buffers and, with RTS flow control, checks CTS. The stream getters wrap the same
 * device. close closes the device, after which canSend reports false.
 */
package nl.gallafen.communication.serial.ftdi;

import app.util.Sleeper;

import java.io.IOException;

import nl.gallafen.ftdi.usb.FtdiDevice;
import nl.gallafen.ftdi.usb.FtdiInputStream;
import nl.gallafen.ftdi.usb.FtdiOutputStream;

public final class FtdiPort extends FtdiPortBase {

    private final FtdiDevice device;

    public FtdiPort(FtdiDevice device, String portName, int baudRate) {
        super(portName, baudRate);
        this.device = device;
    }

    private void applyDriverSettings() throws IOException {
        device.setBaudRate(getBaudRate());
        device.setDataCharacteristics(getDataBits(), getStopBits(), getParity());
        device.setFlowControl(getFlowControl());
    }

    private boolean isClearToSend() throws IOException {
        return device.getModemStatus().isClearToSend();
    }

    private boolean hasFlowControl() {
        return getFlowControl().usesRts();
    }

    @Override
    public boolean canSend() {
        return !device.isClosed();
    }

    /**
     * Each call creates a new stream over the same device.
     */
    @Override
    public FtdiOutputStream getOutputStream()  {
        return new FtdiOutputStream(device);
    }

    @Override
    public FtdiInputStream getInputStream()  {
        return new FtdiInputStream(device);
    }


    @Override
    public void close() throws IOException {
        device.close();
    }


    @Override
    public void connect() throws IOException {
        int bufferSize = getBufferSize();
        int latency = getLatency();
        Byte control = getControl();
        // The read and write timeouts both take the value from getPortNumber.
        int timeout = getPortNumber();
        try {
            // A failure to set the USB transfer sizes is only printed, and connecting continues.
            device.setUsbParameters(bufferSize, bufferSize);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A control byte is passed as the first character with its flag enabled. Without one, both
        // characters are zero and disabled.
        if (control != null) {
            device.setChars(control.byteValue(), true, (byte) 0, false);
        } else {
            device.setChars((byte) 0, false, (byte) 0, false);
        }
        device.setLatencyTimer(latency);
        device.setTimeouts(timeout, timeout);
        // Line settings are applied before the purge, so both buffers are cleared only after the
        // final configuration.
        applyDriverSettings();
        device.purge(true, true);
        // 20 ms pause after purging, before any handshake check.
        Sleeper.sleepMillis(20L);
        // With RTS flow control, RTS is raised and after 50 ms CTS must be high. Otherwise the
        // device is closed and IOException is thrown, leaving nothing open.
        if (hasFlowControl()) {
            device.setRts(true);
            Sleeper.sleepMillis(50L);
            if (!isClearToSend()) {
                close();
                throw new IOException("Not clear to send");
            }
        }

    }
}
