package app.control.accessory;

import app.control.ErrorListener;
import app.control.StreamPair;
import app.control.StreamProtocol;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The stream driver for a Selectrix bus.
 * <p>The whole bus is read by sending all channel addresses followed by a fixed end command.
 * A single channel is written by sending its address with bit 7 set followed by the value,
 * and read by sending its address with bit 7 cleared followed by 0.
 * </p>
 */
public final class SelectrixBusDriver extends StreamProtocol {
  private static Logger log = Logger.getLogger(SelectrixBusDriver.class.getName());

  private final byte[] busState;

  /**
   * @param streams to the port
   * @param listener to be informed of errors;
   * @param busSize of the Selectrix bus
   */
  public SelectrixBusDriver(StreamPair streams, ErrorListener listener, int busSize) {
    super("Selectrix", streams, listener);
    // Example for busSize 3: 8 bytes {0,0,1,0,2,0,127,0}, which is three address/value pairs plus
    // the end pair.
    busState = new byte[((busSize +1)  <<1)]; // pairs of channel address and value
    for (int i = 0, u = 0; i < busSize; i++, u +=2)
      busState[u] = (byte)i;
    busState[(busSize<<1)] = 127; // last command fixed
  }


  public int getValue(int offset) {
    // offset<<1 indexes the address byte of the pair. The result is the channel address, which
    // equals offset for offsets below busSize.
    return busState[offset<<1] & 0xff;
  }


  /**
   * All stream methods are synchronized, so a full scan and single-channel commands never
   * interleave on the stream.
   */
  public synchronized int readBus(byte[] buffer) throws IOException {
    // The pair count includes the end pair, so up to busSize + 1 reply bytes are read.
    int busSize = busState.length >> 1;
    int size = buffer.length;

    output.write(busState);
    output.flush();
    int count = Math.min(busSize, size);
    int position = 0;
    while (count > 0) {
      // read may return fewer bytes than requested, so the loop runs until count bytes have
      // arrived.
      int read = input.read(buffer, position, count);
      if (read == -1)
        throw new EOFException("Input stream closed");
      position += read;
      count -= read;
    }
    if (busSize > size)
      input.skip(busSize - size);

    // Remaining input is discarded so that stale bytes are not taken as the reply to the next
    // command.
    int skip = input.available();
    if (skip > 0) {
      input.skip(skip);
      if (log.isLoggable(Level.FINE))
        log.fine(skip+" extra byte(s) skipped in bus reading.");
    }
    return position;
  }


  public synchronized void setChannel(int offset, int value) throws IOException {
    // Bit 7 marks a write, so offset 5 is sent as 133. Only the low 8 bits of value are sent.
    output.write(offset | 128);
    output.write(value);
    output.flush();
  }


  public synchronized int readChannel(int offset) throws IOException {
    // Clearing bit 7 marks a read, so offset 133 is sent as 5.
    output.write(offset & 127);
    output.write(0);
    output.flush();

    int value = input.read();
    if (value == -1)
      throw new EOFException("Input stream closed");
    return value;
  }

}
