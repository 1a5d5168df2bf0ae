/*
 * Immutable record of one speed and length reading for an address. Changes go through the
 * with-methods, which return the same instance when the value is unchanged. getValue exposes the
 * speed as the Valued reading.
 */
package app.booster;

import app.railway.control.Valued;

public final class Measurement implements Valued {
    private final int address;
    private final float speed;
    private final float length;

    private Measurement(int address, float speed, float length) {
        this.address = address;
        this.speed = speed;
        this.length = length;
    }

    public static Measurement of(int address, float speed, float length) {
        return new Measurement(address, speed, length);
    }

    public int getAddress() {
        return this.address;
    }

    /**
     * Values are compared with ==, so an equal length reuses this instance, while NaN never
     * compares equal and always yields a new one.
     */
    public Measurement withLength(float length) {
        return this.length == length ? this : new Measurement(this.address, this.speed, length);
    }

    public float getLength() {
        return this.length;
    }

    public Measurement withSpeed(float speed) {
        return this.speed == speed ? this : new Measurement(this.address, speed, this.length);
    }

    public float getSpeed() {
        return this.speed;
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (this != object) {
            if (object == null) {
                return result;
            }

            Class otherClass = object.getClass();
            if (Measurement.class != otherClass) {
                return result;
            }

            Measurement other = (Measurement) object;
            // Floats are compared with !=, so a NaN speed or length makes two distinct instances
            // unequal.
            if (this.address != other.address || this.speed != other.speed || this.length != other.length) {
                return result;
            }
        }

        return true;
    }

    @Override
    public float getValue() {
        return this.speed;
    }

    @Override
    public int hashCode() {
        // Starts from 31 + address and folds in the raw float bits of speed and length, each step
        // multiplied by 31.
        int hash = 31 + this.address;
        hash = hash * 31 + Float.floatToIntBits(this.speed);
        hash = hash * 31 + Float.floatToIntBits(this.length);
        return hash;
    }

    @Override
    public String toString() {
        return "Measurement (" + this.address + "), speed=" + this.speed + " km/h, length=" + this.length + " " + "cm";
    }
}
