/*
 * Immutable pair of a position and a maximum speed, ordered by position only, while equality and
 * hash use both values.
 */
package app.railway.control;

public final class SpeedPoint implements Comparable<SpeedPoint> {

    private final float      position;
    private final float      maxSpeed;

    private SpeedPoint(float position, float maxSpeed) {
        this.position = position;
        this.maxSpeed = maxSpeed;
    }

    public static SpeedPoint of(float position, float maxSpeed) {
        return new SpeedPoint(position, maxSpeed);
    }
    @Override
    public int compareTo(SpeedPoint o) {
        // Only the position counts, so two points at the same position with different speeds
        // compare as 0 although they are not equal.
        return Float.compare(position, o.position);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || SpeedPoint.class != o.getClass())
            return false;
        SpeedPoint other = (SpeedPoint) o;
        // Uses ==, so a NaN position is never equal even to itself, and 0.0 equals -0.0.
        return position == other.position && maxSpeed == other.maxSpeed;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(position) ^ Float.floatToIntBits(maxSpeed);
    }

    @Override
    public String toString() {
        return "position=" + position + ", maxSpeed=" + maxSpeed;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public float getPosition() {
        return position;
    }

}
