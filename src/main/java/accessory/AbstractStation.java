/*
 * Base for station objects that keep their settings in a property map inherited from
 * AbstractPropertyHolder and their current StationState in an atomic reference. Setters write
 * through updateProperty or updateInt, and getters read the same keys back, so several interface
 * methods form pairs over one key, such as getTrackCount and setSpeedLimit over THRESHOLD. A state
 * change goes either straight into checkState or, when an owner is set, to the owner's bind
 * method. checkState then runs the onStateChanged hook and notifies every registered
 * StationListener.
 */
package accessory;

import app.railway.control.ElementId;
import app.railway.control.ModeMapper;
import app.railway.control.Segment;
import app.railway.control.StationBlock;
import app.railway.control.StationBlocks;
import app.railway.control.StationProperty;
import app.railway.control.StationState;
import app.railway.control.StationTrainTypes;
import app.railway.control.StationType;
import app.railway.control.StationType2;
import app.railway.control.Startable;
import app.railway.control.Train;
import app.railway.control.TrackObjectType;
import app.flow.path.RouteOrder;
import app.station.listeners.StationListener;
import app.util.EnumBitSet;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractStation extends AbstractPropertyHolder<Train, StationProperty, StationListener<Train, StationProperty>, RouteListener2> implements Train {

    /**
     * Held atomically so checkState can swap in a new state and learn the previous one in one
     * step; it starts as UNKNOWN.
     */
    private final AtomicReference<StationState> stateRef;

    /**
     * Seeds each property that the getters read, so none of them finds a missing key: THRESHOLD
     * starts at 0, BLOCKS and TRAIN_TYPES start empty, and SELECTION is derived from the station
     * type by ModeMapper.
     */
    public AbstractStation(String name, String description, StationType2 type) {
        super(name, description, StationProperty.TRAIN_TYPES);
        this.stateRef = new AtomicReference<>(StationState.UNKNOWN);
        putRawProperty(StationProperty.OPTIONS, Train.TYPE_KEY);
        putRawProperty(StationProperty.TYPE, type);
        putRawProperty(StationProperty.SELECTION, ModeMapper.toSelectionMode(type));
        putRawInt(StationProperty.THRESHOLD, 0);
        putRawProperty(StationProperty.BLOCKS, StationBlocks.EMPTY);
        putRawProperty(StationProperty.TRAIN_TYPES, StationTrainTypes.EMPTY);
    }

    @Override
    public int getTrackCount() {
        return getIntProperty(StationProperty.THRESHOLD);
    }

    @Override
    public RouteOrder getSignal() {
        return getPropertyAs(StationProperty.SELECTION, RouteOrder.class);
    }

    @Override
    public final StationTrainTypes getPosition() {
        return getPropertyAs(StationProperty.TRAIN_TYPES, StationTrainTypes.class);
    }

    @Override
    public final EnumBitSet<StationType> getOptions() {
        return getPropertyAs(StationProperty.OPTIONS, EnumBitSet.class);
    }

    @Override
    public final void setId(ElementId id) {
        updateProperty(StationProperty.ID, id);
    }

    @Override
    public final void setMode(StationBlocks modeValue) {
        updateProperty(StationProperty.BLOCKS, modeValue);
    }

    // Without an owner the state is applied directly, otherwise the owner decides
    @Override
    public final void setState(StationState state) {
        // The owner field is read once into a local so the null test and the bind call see the
        // same reference; with an owner, a request for the state already held is dropped.
        RouteListener2 listener = owner;
        if (listener == null) {
            checkState(state);
        } else if (getState() != state) {
            listener.bind(this, state);
        }
    }

    @Override
    public final void setPosition(StationTrainTypes positionValue) {
        updateProperty(StationProperty.TRAIN_TYPES, positionValue);
    }

    @Override
    public void setSignal(RouteOrder rule) {
        updateProperty(StationProperty.SELECTION, rule);
    }

    /**
     * Removes the given listener, the counterpart of setDriver, which adds one.
     */
    @Override
    public void setVehicle(StationListener listener) {
        super.removeListener(listener);
    }

    @Override
    public final void setOptions(EnumBitSet<StationType> optionsMask) {
        updateProperty(StationProperty.OPTIONS, optionsMask);
    }

    @Override
    public final void setName(String value) {
        updateProperty(StationProperty.NAME, value);
    }

    /**
     * The station registry this station reports to (null: none).
     */
    @Override
    public final void setRoute(RouteListener2 manager) {
        setOwner(manager);
    }

    @Override
    public final void setDescription(String value) {
        updateProperty(StationProperty.DESCRIPTION, value);
    }

    @Override
    public boolean canEnter(Startable railway) {
        return false;
    }

    @Override
    public void setTrack(Segment occupant) {
    }

    @Override
    public void setDriver(StationListener changeListener) {
        super.addListener(changeListener);
    }

    @Override
    public boolean checkState(StationState state) {
        // getAndSet compares by reference against the previous state, so setting the state already
        // held returns false and notifies nobody.
        boolean changed = stateRef.getAndSet(state) != state;
        if (changed) {
            // The subclass hook runs before the listeners are told, so listeners see whatever the
            // hook has updated.
            onStateChanged(state);
            self();
        }
        return changed;
    }

    /**
     * Hook called by checkState after a real change and before listener notification; it is empty
     * here.
     */
    protected void onStateChanged(StationState train){

    }

    @Override
    public final StationState getState() {
        return stateRef.get();
    }

    @Override
    public final StationType2 getType() {
        return getPropertyAs(StationProperty.TYPE, StationType2.class);
    }

    @Override
    public final StationBlocks getMode() {
        return getPropertyAs(StationProperty.BLOCKS, StationBlocks.class);
    }

    /**
     * Calls onStationStateChanged on each listener in the holder's listener set, passing this
     * station.
     */
    protected final void self() {
        Iterator<StationListener<Train, StationProperty>> iterator = getListenerSet().iterator();
        while (iterator.hasNext()) {
            iterator.next().onStationStateChanged(this);
        }
    }

    @Override
    public void setSpeedLimit(int threshold) {
        updateInt(StationProperty.THRESHOLD, threshold);
    }

    @Override
    public final void setComment(String value) {
        updateProperty(StationProperty.COMMENT, value);
    }

    @Override
    public String toString() {
        // Both name and description have length() called on them, so both must be non-null; name
        // Main, an empty description and blocks A and B give "Main, type=<type>, blocks=A B ",
        // with a space after each block name.
        String name = getName();
        String description = getDescription();
        StringBuffer buffer = new StringBuffer(name.length() + 10 + description.length());
        buffer.append(name);
        if (description.length() > 0) {
            buffer.append(" / ");
            buffer.append(description);
        }
        buffer.append(", type=");
        buffer.append(getType());
        buffer.append(", blocks=");
        for (StationBlock block : getMode()) {
            buffer.append(block.getBlock().getName());
            buffer.append(' ');
        }
        return buffer.toString();
    }

    /**
     * Reports a fixed STATION kind regardless of the station's own TYPE property.
     */
    @Override
    public final TrackObjectType getOwner() {
        return TrackObjectType.STATION;
    }

}
