/*
 * Holds an immutable pair of front and rear offsets for one FeedbackType, with shared zero-offset
 * instances for four of the types. of and forType hand out those shared instances when both
 * offsets are zero, and getFor and reversed pick or swap the pair by direction.
 */
package app.railway.control;

public final class PositionOffset {

    public static final PositionOffset OTHER_OFFSET
            = new PositionOffset(FeedbackType.OTHER, 0f, 0f);

    public static final PositionOffset OCCUPANCY_OFFSET
            = new PositionOffset(FeedbackType.OCCUPANCY, 0f, 0f);

    public static final PositionOffset REED_OFFSET
            = new PositionOffset(FeedbackType.REED, 0f, 0f);

    public static final PositionOffset LIGHT_BARRIER_OFFSET
            = new PositionOffset(FeedbackType.LIGHT_BARRIER, 0f, 0f);

    private final FeedbackType type;

    private final float front;


    private final float rear;

    private PositionOffset(FeedbackType type0, float offsetX, float offsetY) {
        type = type0;
        front = offsetX;
        rear = offsetY;
    }

    public static final PositionOffset forType(FeedbackType type) {
        return switch (type) {
            // A type without a shared constant gets a fresh zero-offset instance on each call.
            default -> new PositionOffset(type, 0f, 0f);
            case OCCUPANCY -> OCCUPANCY_OFFSET;
            case REED -> REED_OFFSET;
            case LIGHT_BARRIER -> LIGHT_BARRIER_OFFSET;
            case OTHER -> OTHER_OFFSET;
        };
    }

    public static final PositionOffset
    of(FeedbackType t, float offsetX, float offsetY) {
        // Example: of(REED, 0f, 0f) returns REED_OFFSET, while of(REED, 1.5f, 0f) builds a new
        // instance with front 1.5 and rear 0.
        return offsetX == 0f && offsetY == 0f
                ? forType(t)
                : new PositionOffset(t, offsetX, offsetY);
    }

    public float getFront() {
        return front;
    }

    public float getFor(Direction dir) {
        // A backward direction reads the rear offset; every other direction reads the front.
        return dir.isBackward() ? rear : front;
    }

    public float getRear() {
        return rear;
    }

    public FeedbackType getType() {
        return type;
    }

    public PositionOffset reversed() {
        // When both offsets are equal, swapping changes nothing, so this is returned; otherwise
        // front 1.5 and rear 0.5 become front 0.5 and rear 1.5.
        return front == rear ? this
                : new PositionOffset(type, rear, front);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PositionOffset o = (PositionOffset) obj;

        // Compares type identity and then both offsets by value.
        if (type != o.type) {
            return false;
        } else if (front != o.front) {
            return false;
        } else if (rear != o.rear) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 31 + type.getValue();
        result = result * 31 + Float.floatToIntBits(front);
        return result * 31 + Float.floatToIntBits(rear);
    }

    @Override
    public String toString() {
        return "Offset type= " + type +", front=" + front +", rear=" + rear;
    }
}
