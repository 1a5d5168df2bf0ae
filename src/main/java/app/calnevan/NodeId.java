/*
 * Packs a CalneVan node identity into one long. Bits 32–63 hold the PID, bits 24–31 the VID, bits
 * 8–23 a flag mask, and the low byte is left for a category flag in ElementId form. readFrom and
 * writeBytes use the same 7-byte little-endian layout, and fromPacket and matches ignore the low
 * byte. Sorting is by VID and then PID, while equality compares all bits.
 */
package app.calnevan;

import app.railway.control.DeviceCategory;
import app.railway.control.ElementId;
import app.util.Hashing;
import app.util.TextFormatter;

public final class NodeId implements Comparable<NodeId> {

    public static final NodeId NONE = new NodeId(0);
    private final long bits;

    private NodeId(long bits) {
        this.bits = bits;
    }

    public static NodeId readFrom(Message m, int offset) {
        int vid = m.getVidAt(offset);
        long pid = (long) m.getByteAt(2 + offset) << 24;
        long seq = m.getHighByteAt(3 + offset);
        // The two bytes at offset fill the mask (bits 8–23), the byte at offset+2 fills VID (bits
        // 24–31), and the value from offset+3 fills PID.
        long x = (seq << 32 | pid | vid << 8);
        return new NodeId(x);
    }

    public static NodeId fromPacket(ElementId packet) {
        if (!packet.isValid()) {
            return NONE;
        }
        long bits = packet.getValue();
        // The int literal is -256 and widens to a long with the upper bits set, so only the low
        // byte is cleared.
        bits = bits & 0xFFFFFF00;
        return new NodeId(bits);
    }

    public int getPid() {
        return (int) (this.bits >>> 32);
    }

    public String toShortString() {
        StringBuilder sb = new StringBuilder(32);
        sb.append("V");
        TextFormatter.appendHexLongReversed(sb, getVid(), 1);
        sb.append(" P");
        TextFormatter.appendHexLongReversed(sb, getPid(), 4);
        return sb.toString();
    }

    public int getVid() {
        return ((int) this.bits) >>> 24 & 0x00FF;
    }

    public int getMask() {
        return ((int) this.bits) >>> 8 & 0x00FFFF;
    }

    public boolean hasFlag4() {
        return (getMask() & 4) != 0;
    }

    public boolean hasFlag2() {
        return (getMask() & 2) != 0;
    }

    public boolean hasFlag16() {
        return (getMask() & 16) != 0;
    }

    public boolean hasFlag8() {
        return (getMask() & 8) != 0;
    }

    public boolean hasFlag64() {
        return (getMask() & 0x40) != 0;
    }

    public boolean hasFlag128() {
        return (getMask() & 0x80) != 0;
    }

    public boolean hasFlag1() {
        return (getMask() & 1) != 0;
    }

    public boolean isValid() {
        // Compares by reference, so a separately built NodeId with zero bits counts as valid even
        // though it equals NONE.
        return this != NONE;
    }

    public ElementId toPacket() {
        return ElementId.fromLong(this.bits);
    }

    @Override
    public int compareTo(NodeId o) {
        final int vid = getVid();
        int otherVid = o.getVid();
        if (vid != otherVid) {
            // VID is 0–255, so subtraction cannot overflow. Ids that differ only in mask compare
            // as 0 yet are not equal.
            return vid - otherVid;
        }
        return Integer.compare(getPid(), o.getPid());
    }

    public ElementId withOption(DeviceCategory option) {
        return ElementId.fromLong(this.bits | option.getCategoryFlag());
    }

    public ElementId withOptionIndex(DeviceCategory option, int port) {
        return ElementId.fromLongIndex(this.bits | option.getCategoryFlag(), port);
    }

    public String formatMasked(int maskLowPid, String delimiter) {
        final int pid1 = lowBits(maskLowPid);
        // Byte count is (bits-1)/8+1, so 12 bits gives 2 bytes.
        return TextFormatter.toHexLong(pid1, (maskLowPid - 1) / 8 + 1, delimiter);
    }

    public void appendTo(StringBuilder sb) {
        sb.append("ID Mask=");
        TextFormatter.appendBinary(sb, getMask(), 8);
        sb.append(", VID=");
        TextFormatter.appendHexLong(sb, getVid(), 1);
        sb.append(", PID=");
        TextFormatter.appendHexLong(sb, getPid(), 4);
    }

    public void writeBytes(int[] target, int offset) {
        long b0 = bits >>> 8;
        // Runs for i = 6 down to 0, which is 7 bytes: mask low, mask high, VID, then PID from
        // least significant byte. This is the layout readFrom reads.
        for (int i = 7; --i >= 0;) { // least significant byte first.
            long b = b0 & 0xff;
            target[offset++] = (int) b;
            b0 >>>= 8;
        }
    }

    public boolean matches(ElementId acc) {
        long mask = ~0xff;
        // All bits except the low category byte must match.
        return (bits & mask) == (acc.getValue() & mask);
    }

    public int lowBits(int bitCount) {
        // Subtraction binds before &, so 8 gives the low byte of the PID.
        return (1 << bitCount) - 1 & getPid();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final NodeId nodeId = (NodeId) o;
        return (this.bits == nodeId.bits);
    }

    @Override
    public int hashCode() {
        return Hashing.hash(this.bits);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(32);
        appendTo(sb);
        return sb.toString();
    }

    public String describe() {
        // Unlike toString, prints bytes in reversed order and leaves out the mask.
        StringBuilder sb = new StringBuilder(32);
        sb.append("VID=");
        TextFormatter.appendHexLongReversed(sb, getVid(), 1);
        sb.append(", PID=");
        TextFormatter.appendHexLongReversed(sb, getPid(), 4);
        return sb.toString();
    }
}
