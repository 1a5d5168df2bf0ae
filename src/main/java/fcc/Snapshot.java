package fcc;

/**
 * One snapshot of FCC extensions with 418 bytes.
 */
public class Snapshot {

    /**
     * 418 bytes, equal to the 0x1a2 bytes loadFullSnapshot transfers.
     */
    final byte[] data = new byte[262 + 156];

    /**
     * Reads the entry of an extension from the table at the offset. Entries from index 16 on
     * lie 96 bytes further.
     */
    private int readRaw(int offset, int index) {
      // Each table holds entries 0..15 at offset+index. Entries 16..31 start 96 bytes further.
      // Example: offset 16, index 20 reads byte 116.
      int bitIndex = offset + index;
      return readUnsigned(index < 16 ? bitIndex : bitIndex + 80);
    }

    private int readUnsigned(int address) {
      return data[address] & 255;
    }

    /**
     * Gets the address word for the specified index.
     *
     * @param index the extension index
     * @return the 16 bit address
     */
    public int readWord(int index) {
      // The high byte comes from offset 16 and the low byte from offset 32.
      return 256 * readRaw(16, index) | readRaw(32, index);
    }

    /**
     * Reads the data for a specific track and offset.
     *
     * @param track (0..1; the 226 bytes from 192 hold two tracks)
     * @param offset (0..111)
     * @return the data in the specified cell
     */
    public int readCell(int track, int offset) {
      // Tracks are 113 bytes apart, starting at 192. Example: track 0, cell 112 is byte 304.
      return readUnsigned(track * 113 + offset + 192);
    }

    public int readNibble(int index) {
      return 0xf & readRaw(0, index);
    }
    public int readDword(int index) {
      // Here the high byte is at offset 80 and the low byte at 64, the reverse of readWord's
      // order.
      return 256 * readRaw(80, index) | readRaw(64, index);
    }

    public int readByte(int index) {
      return readRaw(48, index);
    }

    /**
     * @param track the track index (0..1)
     * @return <code>true</code> if bit 0 of the last cell of the track is set
     */
    public boolean isEnabled(int track) {
        return (readCell(track, 112) & 0x01) != 0;
    }

}
