/*
 * An immutable identifier that pairs a 64-bit value with a sub-index, where -1 means no index. The
 * factories return the shared ZERO for a zero value without an index, so isValid can test by
 * identity. Comparison orders values as unsigned, then by index. Helpers read bytes, shorts and
 * bits from the value, swap its low byte for a device category flag, and format it as hex with 2,
 * 4, 6 or 8 digits.
 */
package app.railway.control;

import app.util.Comparisons;
import app.util.Hashing;
import app.util.TextFormatter;
import app.util.Values;

public final class ElementId implements Comparable<ElementId> {
    private final long value;
    private final int subIndex;

    /**
     * isValid depends on every factory returning this exact instance for the zero case.
     */
    public static final ElementId ZERO = new ElementId(0L, -1);

    public static ElementId fromLong(long value) {
        if (value == 0L) return ZERO;
        return new ElementId(value, -1);
    }

    public static ElementId fromLongIndex(long id, int index) {
        if (id == 0L && index == -1) {
            return ZERO;
        }
        return new ElementId(id, index);
    }

    /**
     * Accepts "value" or "value.index", with an optional 0x prefix for hex: "0x1A.3" gives value
     * 26 and index 3. Unparsable parts fall back to 0 and -1, and null or empty text gives ZERO.
     */
    public static ElementId parse(String idText) {
        if (idText != null && idText.length() != 0) {
            int index = -1;
            int pos = idText.indexOf('.');
            if (pos >= 0) {
                index = Values.parseInt(idText.substring(pos + 1), -1);
                idText = idText.substring(0, pos);
            }
            long idValue = 0L;
            if (idText.startsWith("0x")) {
                idValue = Values.parseHexLong(idText.substring(2), 0L);
            } else {
                idValue = Values.parseLong(idText, 0L);
            }
            return fromLongIndex(idValue, index);
        } else {
            return ZERO;
        }
    }

    public static ElementId fromInt(int id) {
        if (id == 0) return ZERO;
        // The mask widens the int without sign extension, so -1 becomes 4294967295 rather than a
        // negative long.
        return new ElementId(id & 4294967295L, -1);
    }

    private ElementId(long value, int subIndex) {
        this.value = value;
        this.subIndex = subIndex;
    }

    public int getIndex() {
        return subIndex;
    }

    public int compareTo(ElementId id) {
        int v1 = Comparisons.compareUnsignedLong(value, id.value);
        if (v1 == 0) {
            return Comparisons.compareInt(subIndex, id.subIndex);
        }
        return v1;
    }

    /**
     * Moves the old low byte into the sub-index and puts the category flag in its place. For
     * example, value 0x1234 with flag 0x05 gives value 0x1205 and index 0x34. A zero id or one
     * that already has an index comes back unchanged.
     */
    public ElementId withLowByte(DeviceCategory category) {
        if (value == 0L) return this;
        if (subIndex != -1) return this;
        long v1 = category.getCategoryFlag();
        long value = this.value & -256L | v1;
        int subIndex = ((int) this.value) & 0xff;
        return new ElementId(value, subIndex);
    }

    public boolean hasIndex() {
        return subIndex != -1;
    }

    public boolean isValid() {
        return this != ZERO;
    }

    public long getValue() {
        return value;
    }

    public void appendHex(StringBuilder sb) {
        int hexDigits = hexDigitCount();
        TextFormatter.appendHexLong(sb, value, hexDigits);
    }

    /**
     * Unlike withLowByte, this keeps the sub-index and discards the old low byte. The same
     * instance is returned when the byte already matches.
     */
    public ElementId replaceLowByte(DeviceCategory category) {
        long v1 = category.getCategoryFlag();
        long value = this.value;
        long newValue = this.value & -256L | v1;
        if (value == newValue) {
            return this;
        } else {
            return new ElementId(newValue, subIndex);
        }
    }

    public String toFormattedString(String prefix) {
        int digits = hexDigitCount();
        StringBuilder sb = new StringBuilder(prefix.length() + (digits << 1));
        sb.append("0x");
        TextFormatter.appendHexLong(sb, value, digits);
        // A sub-index of -1 prints no dot; any other index follows a dot in decimal.
        if (subIndex >= 0) {
            sb.append('.');
            sb.append(subIndex);
        }
        return sb.toString();
    }

    public boolean sameValueAndIndex(ElementId id) {
        return value == id.value && subIndex == id.subIndex;
    }

    public boolean sameValue(ElementId id) {
        return value == id.value;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (ElementId.class != obj.getClass()) return false;
        ElementId id = (ElementId) obj;
        return sameValueAndIndex(id);
    }

    public int hashCode() {
        return Hashing.hash(0L) ^ subIndex;
    }

    public String toString() {
        return toFormattedString("ID=0x");
    }

    /**
     * Returns the byte that starts at bit shift, so shift 8 on 0x1234 gives 0x12.
     */
    public int byteAt(int shift) {
        return (int) (value >>> shift) & 0xff;
    }

    public int getShifted(int shift) {
        return (int) (value >>> shift);
    }

    public int getShortAt(int shift) {
        return ((int) (value >>> shift)) & 0xffff;
    }

    public boolean testBit(int shift) {
        return (value & (1L << shift)) != 0L;
    }

    /**
     * Picks the width from the highest non-zero 16-bit group: 2 digits when bits 16 and up are
     * clear, 4 when the highest set bit is in 16–31, 6 for 32–47, and 8 for 48–63. For example,
     * 0x12345 gives 4.
     */
    public int hexDigitCount() {
        int v1 = (int) (value >> 32);
        if (v1 != 0) {
            return v1 >> 16 != 0 ? 8 : 6;
        }
        return (int) (value >>> 16) != 0 ? 4 : 2;
    }
}
