/*
 * Small immutable value that stores up to four feedback bytes in one int, byte 0 in the lowest
 * bits, along with how many bytes were given. Zero contents always collapse to the shared EMPTY
 * instance, whose count is 0. Callers therefore get no byte count for an all-zero reading.
 */
package app.control.station;

// Packs up to four feedback bytes, least significant first
public final class Feedback
{
    public static Feedback EMPTY = new Feedback(0, 0);

    private final int bits;
    private final int count;

    private Feedback(int bits, int count)
    {
        this.bits = bits;
        this.count = count;
    }

    public static Feedback of(int value, int bytes)
    {
        // A zero value returns EMPTY and discards the given byte count.
        if (value == 0)
        {
            return EMPTY;
        }
        return new Feedback(value, bytes);
    }

    public static Feedback ofValues(int... values)
    {
        final int count = values.length;
        int sum = 0;
        int shift = 0;

        for (final int next : values)
        {
            // Each value is masked to one byte and placed 8 bits above the previous one:
            // ofValues(0x12, 0x34) gives bits 0x3412 and count 2. Only four values fit in an int.
            sum |= (next & 0xFF) << shift;
            shift += 8;
        }

        return sum == 0 ? EMPTY : new Feedback(sum, count);
    }

    // ===========================================================

    public int getBits()
    {
        return bits;
    }

    public int getByte(int index)
    {
        // index << 3 is index * 8, so getByte(1) of 0x3412 is 0x34.
        return (bits >>> (index << 3)) & 0xFF;
    }

    public boolean equalsFeedback(Feedback other)
    {
        return bits == other.bits && count == other.count;
    }

    public int getCount()
    {
        return count;
    }

    public int sum()
    {
        // Adds the first count bytes, e.g. 0x3412 with count 2 gives 0x12 + 0x34 = 70. The mask
        // keeps each byte unsigned even when the arithmetic shift carries the sign.
        int bitSum = bits;
        int byteSum = 0;

        for (int index = 0; index < count; index++)
        {
            byteSum += bitSum & 0xFF;
            bitSum >>= 8;
        }
        return byteSum;
    }

    public boolean isEmpty()
    {
        return bits == 0;
    }

    // ===========================================================
    // Overrides
    // ===========================================================

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (other == null || getClass() != other.getClass())
            return false;
        return equalsFeedback((Feedback)other);
    }

    @Override
    public int hashCode()
    {
        // Uses bits only, which stays consistent with equals since it compares them too.
        return bits;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("Feedback count: ");

        for (int index = 0; index < count; index++)
        {
            if (index > 0)
            {
                builder.append(", ");
            }
            // Positions are one-based, e.g. 0x3412 with count 2 prints Feedback count: (1)=18,
            // (2)=52.
            builder.append('(').append(index + 1).append(")=").append(getByte(index));
        }

        return builder.toString();
    }

}
