package app.railway.control;

import accessory.FunctionSet;
import accessory.ObjectRegistry;
import accessory.TrackListener2;
import accessory.TrainConsist;
import app.station.listeners.SegmentListener;
import app.util.EnumBitSet;

/**
 * Contract for a track segment that acts as a train's block. It carries weight, length, direction,
 * range, gauge, consist, functions, chain and vehicle, and it handles reservations, control mode
 * and listeners. The offset accessors are default methods routed through the max-speed pair, so
 * implementations supply only getMaxSpeed and setMaxSpeed for them.
 */
public interface Segment extends Attribute2<PropertyKey2, SegmentListener>, ObjectRegistry<DetectionType>, Switchable, RouteController {

    void setWeight(float weight);

    void setEntry(BlockChangeType type, Block reason);

    void setConsist(TrainConsist consist);

    void setFunctions(FunctionSet functions);

    void setOwner(TrackListener2 listener);

    void setFilter(ItemFilter block);

    void setChain(SignalChain chain);

    void setVehicle(Vehicle2 vehicle);

    default void setListener(SegmentListener listener) {
        // the same as Attribute2.addListener
        addListener(listener);
    }

    void setGauge(Gauge gauge);

    boolean isInRange(float min, float max);

    boolean tryReserve(BlockReservation reservation);

    boolean setControlMode(ControlMode mode);

    boolean setDirection(Direction direction);

    void setLength(float length);

    void setRange(float min, float allowMax);

    void releaseReservation(BlockReservation reservation);

    void clearDirection(Direction direction);

    void removeListener(SegmentListener listener);

    /** Sets the train's highest speed; the same as setMaxSpeed. */
    default void setOffset(float offset) {
        setMaxSpeed(offset);
    }

    float getWeight();

    Direction getDirection();

    float getLength();

    Vehicle2 getType();

    ItemFilter getFilter();

    BlockReservation getReservation();

    Scale getShape();

    Side getSide();

    boolean accepts(float value);

    void reset();

    TrainConsist getConsist();

    FunctionSet getFunctions();

    Gauge getGauge();

    float getSpeed();

    /** The same as getMaxSpeed. */
    default float getOffset() {
        return getMaxSpeed();
    }

    SignalChain getChain();

    FeedbackOffsets getFeedbackOffsets();

    /**
     * Created with no detection types set, as one interface constant shared by every
     * implementation.
     */
    public static final EnumBitSet<DetectionType> DETECTION_TYPES = EnumBitSet.noneOf(DetectionType.class);

    /** The highest speed of the train (the "max" of the project file's speed element). */
    float getMaxSpeed();

    void setMaxSpeed(float speed);
}
