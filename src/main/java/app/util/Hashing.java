/*
 * Reduces double, float and long values to int hash codes; the long case xors the high and low 32
 * bits, like Long.hashCode.
 */
package app.util;

public final class Hashing {
    
    public static int hash(double value) {
        return Hashing.hash(Double.doubleToLongBits(value));
    }

    public static int hash(float value) {
        return Float.floatToIntBits(value);
    }

    public static int hash(long value) {
        return (int) (value ^ (value >>> 32));
    }

}
