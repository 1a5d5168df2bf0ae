/*
 * Adds an FTDI latency of 10 ms and a USB buffer size of 256 to the shared serial settings;
 * FtdiPort.connect passes both to the device.
 */
package nl.gallafen.communication.serial.ftdi;

import nl.gallafen.communication.serial.AbstractSerialSettings;

public abstract class FtdiPortBase extends AbstractSerialSettings {

    private volatile int latencyMs = 10;
    private volatile int bufferSize = 256;

    protected FtdiPortBase(String serialNumber, int baudRate) {
        super(serialNumber, baudRate);
    }

    public int getLatency() {
        return latencyMs;
    }

    public int getBufferSize() {
        return bufferSize;
    }
}
