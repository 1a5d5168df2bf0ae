package app.control.accessory;

import app.util.TextFormatter;

/**
 * An object to store the channel values of a Selectrix bus.
 * Each value has a prepare bit (bit 8) which marks it as still unknown.
 */
public class SelectrixBus {
  private final short[] values; // values[data bits + prepare bit]
  private final int busNumber;
  private final int size;

  /**
   * Creates an empty bus.
   * @param busNumber to reference the bus
   * @param size of the bus
   */
  public SelectrixBus(int busNumber, int size) {
    this.busNumber = busNumber;
    this.size = size;
    // The array always holds 128 channels. Offsets are checked against 128, not against size.
    values = new short[128]; // 128 values
    for (int i = 0; i < values.length; i++)
      values[i] = 0x100; // set to invalid/unknown
  }


  public int getBusNumber() {
    return busNumber;
  }

  public synchronized int getValue(int offset) {
    // Returns -1 outside 0..127. An unknown channel reads as 0 because bit 8 is masked off.
    if (offset < 0 || offset >= values.length)
      return -1;
    else
      return values[offset] & 0x00ff; // removes bit 8
  }


  // an unknown old value is returned as the inverted new value
  public synchronized int setValue(int offset, int newValue) {
    if (offset < 0 || offset >= values.length)
      return -1;
    int oldValue = values[offset];
    // An unknown old value is reported as the inverse, so every bit appears changed. For example,
    // newValue 0x05 gives old 0xFA.
    if ((oldValue & 0x100) != 0)
      oldValue = newValue ^ 255;
    values[offset] = (short)(newValue & 0xff); // always remove prepare bit
    return oldValue & 0xff;
  }


  /**
   * i must be in 0..127 because there is no range check. A trailing '*' marks an unknown value.
   */
  public synchronized void appendValue(int i, StringBuilder buf) {
    short value = values[i];
    buf.append(i);
    buf.append(" = ");
    TextFormatter.appendBinary(buf, value & 0xff, 8);
    if ((value & 0x100) != 0)
      buf.append('*');
  }


  public int getSize() {
    return size;
  }


  /** Retrieves two consecutive values of the selectrix bus as word instead of bytes.
   * @param addr start offset
   * @return the merged value
   */
  public synchronized int getWord(int addr) {
    // addr and addr+1 must both be in 0..127, so addr 127 returns -1. For example, values 0x12 and
    // 0x34 give 0x1234.
    if (addr < 0 || addr+1 >= values.length)
      return -1;
    int msb = values[addr] & 0xff;
    int lsb = values[addr+1] & 0xff;
    return msb << 8 | lsb;
  }


  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append("SX bus ");
    buf.append(getBusNumber());
    buf.append(" :");
    // The lock is held for the whole loop so the dump is one consistent snapshot. appendValue
    // re-enters the same lock.
    synchronized (this) {
      for (int i = 0; i < values.length; i++) {
        buf.append('\n');
        appendValue(i, buf);
      }
    }
    return buf.toString();
  }

}
