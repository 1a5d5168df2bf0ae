/*
 * Immutable snapshot of one vehicle's reported state: IB value, speed, direction, detail bits and
 * a reverse flag, all fixed at construction.
 */
package app.control;

import app.railway.control.BitVector;
import app.railway.control.Direction;

public final class VehicleInfo {


    private final int ib;
    private final int speed;
    private final Direction direction;
    private final BitVector detail;
    /**
     * Stored apart from direction; nothing here derives one from the other.
     */
    private final boolean reverse;

    public VehicleInfo(int ib, int speed, Direction direction, BitVector bitVector, boolean reverse) {
        this.ib = ib;
        this.speed = speed;
        this.direction = direction;
        this.detail = bitVector;
        this.reverse = reverse;
    }

    public int getIb() {
        return ib;
    }

    public Direction getDirection() {
        return direction;
    }

    public BitVector getDetail() {
        return detail;
    }

    public int getSpeed() {
        return speed;
    }

    public boolean isReverse() {
        return reverse;
    }

    @Override
    public String toString() {
        // The reverse flag is not part of this text.
        return "VehicleInfo IB: " + ib + ", speed=" + speed + ", direction=" + direction + ", " + detail;
    }
}
