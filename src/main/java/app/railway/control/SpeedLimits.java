/*
 * Immutable set of five speed values: maximum, expected stop, restricted, brake and shunt. The of
 * factory returns the shared ZERO instance when all five compare equal to 0, so isSet tests for
 * that. DEFAULT holds 100, 70, 50, 30 and 40.
 */
package app.railway.control;

public final class SpeedLimits {
    public static final SpeedLimits ZERO = new SpeedLimits(0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

    private final float maximum;
    private final float expectedStop;
    private final float restricted;
    private final float brake;
    private final float shunt;
    public static final SpeedLimits DEFAULT = new SpeedLimits(100.0F, 70.0F, 50.0F, 30.0F, 40.0F);

    private SpeedLimits(float maximum, float expectedStop, float restricted, float brake, float shunt) {
        this.maximum = maximum;
        this.expectedStop = expectedStop;
        this.restricted = restricted;
        this.brake = brake;
        this.shunt = shunt;
    }

    public static final SpeedLimits of(float maximum, float expectedStop, float restricted, float brake, float shunt) {
        // The comparison uses ==, so -0.0F counts as zero and such input also yields ZERO.
        return maximum == 0.0F && expectedStop == 0.0F && restricted == 0.0F && brake == 0.0F && shunt == 0.0F ? ZERO : new SpeedLimits(maximum, expectedStop, restricted, brake, shunt);
    }

    public float getBrake() {
        return this.brake;
    }

    public float getExpectedStop() {
        return this.expectedStop;
    }

    public float getMaximum() {
        return this.maximum;
    }

    public float getRestricted() {
        return this.restricted;
    }

    public float getShunt() {
        return this.shunt;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || SpeedLimits.class != obj.getClass()) {
            return false;
        }
        SpeedLimits other = (SpeedLimits) obj;
        return this.maximum == other.maximum && this.expectedStop == other.expectedStop && this.restricted == other.restricted && this.brake == other.brake && this.shunt == other.shunt;
    }

    public boolean isSet() {
        // Uses equals, not identity, so any all-zero instance counts as unset.
        return !ZERO.equals(this);
    }

    public int hashCode() {
        // Combines the bit patterns of the five values in field order, each step multiplied by 31.
        return ((((Float.floatToIntBits(this.maximum) + 31) * 31 + Float.floatToIntBits(this.expectedStop)) * 31 + Float.floatToIntBits(this.restricted)) * 31
                + Float.floatToIntBits(this.brake)) * 31 + Float.floatToIntBits(this.shunt);
    }

    public String toString() {
        return "Block speeds: maximum=" + this.maximum + ", expectedStop=" + this.expectedStop + ", restricted=" + this.restricted + ", brake=" + this.brake + ", shunt=" + this.shunt;
    }
}
