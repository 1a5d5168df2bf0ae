/*
 * Adapts a PacketWriter to the OutputStream API so stream-based code writes straight into it, both
 * single bytes and ranges.
 */
package app.io;

import java.io.OutputStream;

class ForwardingOutputStream extends OutputStream {
  final PacketWriter target;

  ForwardingOutputStream(PacketWriter target) {
    this.target = target;
  }

  @Override
  public void write(int b) {
    target.writeByte(b);
  }

  @Override
  public void write(byte[] data, int offset, int length) {
    target.writeBytesRange(data, offset, length);
  }
}
