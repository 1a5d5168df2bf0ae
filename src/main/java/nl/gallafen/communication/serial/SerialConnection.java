/*
 * An open line to a port that is configured, connected, read and written through streams or single
 * bytes, and closed; connect and close may throw IOException.
 */
package nl.gallafen.communication.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SerialConnection {

    void connect() throws IOException;

    void close() throws IOException;

    void configure(BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl);

    void write(Byte data);

    InputStream getInputStream();

    OutputStream getOutputStream();

    /**
     * Whether data can be sent on this port now.
     */
    boolean canSend();
}
