/*
 * Writes each binary message straight to one output stream and flushes after every message, so
 * nothing waits in a buffer.
 */
package app.control;

import app.message.bytes.BinaryMessage;
import lombok.SneakyThrows;

import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class StreamPacketWriter implements Handler {

  private static Logger logger = Logger.getLogger(StreamPacketWriter.class.getName());

  private final OutputStream output;

  public StreamPacketWriter(OutputStream output) {
    this.output = output;
  }

  @Override
  @SneakyThrows
  public void handle(BinaryMessage message) {
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("Writing: " + message);
    }
    // SneakyThrows lets an IOException from writing or flushing escape handle without being
    // declared.
    message.writeTo(output);
    output.flush();
  }

}
