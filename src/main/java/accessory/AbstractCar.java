/*
 * Base for a car that keeps its settings as properties and its changing run state in atomic
 * fields. The constructor stores a default for each property, and the setters store new values
 * through updateProperty. Mode, direction, decoder step, desired speed, position, signal, route
 * state, route message and trip provider sit in atomic fields. Most commands follow one pattern.
 * Without an owner handler, the car applies the change itself through a swap method that reports
 * whether the value changed and then queues a listener task on EventDispatcher. With an owner, the
 * request goes to that owner, often after a check that skips it when the value is already current.
 */
package accessory;

import app.railway.control.Address;
import app.railway.control.CarCategory;
import app.railway.control.CarProperty;
import app.railway.control.CarType2;
import app.railway.control.Configuration2;
import app.railway.control.ControlMode;
import app.railway.control.Direction;
import app.railway.control.ElementId;
import app.railway.control.EventDispatcher;
import app.railway.control.FeedbackOffsets;
import app.railway.control.Fuel;
import app.railway.control.ImageFile;
import app.railway.control.IndexedTable;
import app.railway.control.InfoCategory;
import app.railway.control.Maintenance;
import app.railway.control.PermissionSet;
import app.railway.control.Position;
import app.railway.control.RouteChain;
import app.railway.control.Scheduler;
import app.railway.control.SignalDelay;
import app.railway.control.SpeedProfile;
import app.railway.control.StopIssue;
import app.railway.control.StepPlan;
import app.railway.control.TrackBlock;
import app.railway.control.TrackObjectType;
import app.railway.control.Target;
import app.railway.control.VehicleListener;
import app.railway.control.VehicleType;
import train.net.protocol.MccAddress;
import app.flow.path.RouteMessage;
import app.flow.path.RouteState;
import app.flow.path.TripProvider;
import app.control.InterfaceSlot;
import app.station.listeners.CarListener;
import app.util.Comparisons;
import app.util.EnumBitSet;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractCar extends CountingVehicleBase<TrackBlock, CarProperty, CarListener, TrackBlockHandler>
        implements TrackBlock {

    private static final Logger LOG = Logger.getLogger(AbstractCar.class.getName());
    /**
     * Decoder address given to the base class and stored as the initial DECODER property;
     * isReversed reads its isEnabled flag through getController.
     */
    private static final train.net.protocol.Address DEFAULT_DECODER = MccAddress.SHORT_ADDRESS;
    private final AtomicReference<ControlMode> controlType;
    private final AtomicReference<Direction> direction;
    /**
     * Current decoder step, read by getPriority and written only by isFlagSet, which clamps
     * negative steps to 0.
     */
    private final AtomicInteger decoderStep;
    // desired speed, kept as the raw bits of a float
    private final AtomicInteger speedBits;
    /**
     * Written both by moveTo's compare-and-set loop and by tryLoad's plain swap; each fires the
     * position notification only on a real change.
     */
    private final AtomicReference<Position> position;
    /**
     * Signal target, null until reserve or releaseRange sets one; it is compared by value in
     * reserve and by reference in releaseRange.
     */
    private final AtomicReference<Target> target;
    /**
     * One PostUpdateTask instance is reused for every position notification, instead of a new task
     * per change.
     */
    private final Runnable updateTask;
    private final AtomicReference<RouteState> routeState;
    private final AtomicReference<RouteMessage> routeInfo;
    /**
     * Held trip provider; setTripProvider closes the provider it replaces.
     */
    private final AtomicReference<TripProvider> pendingRoute;

    /**
     * The on flag becomes the ACTIVE property. Each property gets a default here, so the getters
     * that read them find a value from the start.
     */
    protected AbstractCar(String iid, String name, CarType2 type, boolean on) {
        super(iid, name, CarProperty.ROUTES, DEFAULT_DECODER);
        putRawProperty(CarProperty.OPTIONS, TrackBlock.CATEGORIES);
        putRawProperty(CarProperty.ADDRESS, Address.NONE);
        putRawBoolean(CarProperty.ACTIVE, on);
        putRawProperty(CarProperty.DECODER, DEFAULT_DECODER);
        putRawProperty(CarProperty.CONFIGURATION, Configuration2.EMPTY);
        putRawProperty(CarProperty.TYPE, type);
        // Length and speed limit start as NaN and keep that value until setLength or setSpeedLimit
        // store a number.
        putRawFloat(CarProperty.LENGTH, AbstractPropertyHolder.notANumber);
        putRawFloat(CarProperty.MAX_SPEED, AbstractPropertyHolder.notANumber);
        // PROFILE starts at 1 and is what getCapacity returns.
        putRawInt(CarProperty.PROFILE, 1);
        putRawProperty(CarProperty.DELAY, SignalDelay.DEFAULT);
        putRawProperty(CarProperty.ACCELERATION, StepPlan.EMPTY);
        putRawProperty(CarProperty.DECELERATION, StepPlan.EMPTY);
        // a speed table rising evenly to 100 over the speed steps, as SignalUtils2 reckons without one
        putRawProperty(CarProperty.SPEED_INFO, SpeedProfile.linear(100F, getFunctionCount()));
        putRawProperty(CarProperty.FUNCTIONS_INFO, IndexedTable.EMPTY);
        putRawProperty(CarProperty.FEEDBACK_OFFSETS, FeedbackOffsets.EMPTY);
        putRawProperty(CarProperty.PERMISSIONS, PermissionSet.EMPTY);
        putRawProperty(CarProperty.MAINTENANCE, Maintenance.NONE);
        putRawProperty(CarProperty.FUEL, Fuel.NONE);
        putRawProperty(CarProperty.IMAGE, ImageFile.EMPTY);
        putRawProperty(CarProperty.ROUTES, RouteChain.EMPTY);
        // Start state: SEMI control, forward, decoder step 0, desired speed 0.0 (int bits 0 decode
        // to 0.0f), zero position and no signal.
        controlType = new AtomicReference<>(ControlMode.SEMI);
        direction = new AtomicReference<>(Direction.FORWARD);
        decoderStep = new AtomicInteger();
        speedBits = new AtomicInteger();
        position = new AtomicReference<>(Position.zero);
        target = new AtomicReference<>();
        updateTask = new PostUpdateTask(this);
        routeState = new AtomicReference<>(RouteState.NONE);
        routeInfo = new AtomicReference<>(RouteMessage.EMPTY);
        pendingRoute = new AtomicReference<>();
    }

    @Override
    public final float getSpeed() {
        // The desired speed is stored as int bits so that it can be swapped atomically; this
        // decodes them back to a float.
        return Float.intBitsToFloat(speedBits.get());
    }

    @Override
    public final void reset5() {
        if (getSpeed() > 0.0F) {
            setSpeed(-1.0F);
        }
        removeStatus(getStatus().reverse());
    }

    @Override
    public final boolean isOccupied() {
        // True whenever a SPEED_INFO value is stored, which the constructor always does.
        return getFunctionState() != null;
    }

    @Override
    public final SignalDelay getDelay() {
        return getPropertyAs(CarProperty.DELAY, SignalDelay.class);
    }

    @Override
    public final float getMaxSpeed() {
        // Derived by SignalUtils2.speedPercent from the current decoder step, not from the
        // MAX_SPEED property; getSpeedLimit returns that property instead.
        return SignalUtils2.speedPercent(this, getPriority());
    }

    @Override
    public final EnumBitSet<CarCategory> getOptions() {
        return getPropertyAs(CarProperty.OPTIONS, EnumBitSet.class);
    }

    @Override
    public final boolean isOn() {
        return getBooleanProperty(CarProperty.ACTIVE);
    }

    @Override
    public final RouteChain getRoutes() {
        return getPropertyAs(CarProperty.ROUTES, null);
    }

    @Override
    public final InterfaceSlot getTarget() {
        return getPropertyAs(CarProperty.INTERFACE, InterfaceSlot.class);
    }

    @Override
    public final void reset3() {
        // Fires an INTERFACE change with null. Through the firePropertyChanged override below, an
        // owned car therefore passes null to owner.attachTo before the base class notifies.
        firePropertyChanged(CarProperty.INTERFACE, null);
    }

    @Override
    public final SpeedProfile getFunctionState() {
        return getPropertyAs(CarProperty.SPEED_INFO, SpeedProfile.class);
    }

    @Override
    public final Configuration2 getTarget2() {
        return getPropertyAs(CarProperty.CONFIGURATION, Configuration2.class);
    }

    @Override
    public final IndexedTable getFunctions() {
        return getPropertyAs(CarProperty.FUNCTIONS_INFO, IndexedTable.class);
    }

    @Override
    public final CarType2 getCarType() {
        return getPropertyAs(CarProperty.TYPE, CarType2.class);
    }

    @Override
    public final int getCapacity() {
        return getIntProperty(CarProperty.PROFILE);
    }

    @Override
    public final int getPriority() {
        // Returns the decoder step last stored by isFlagSet.
        return decoderStep.get();
    }

    @Override
    public final Address getAssignment() {
        return getPropertyAs(CarProperty.ADDRESS, Address.class);
    }

    @Override
    public TripProvider getTripProvider() {
        return pendingRoute.get();
    }

    @Override
    public Target getSignal() {
        return target.get();
    }

    @Override
    public final boolean isReversed() {
        return getController().isEnabled();
    }

    @Override
    public final Maintenance getDecoder() {
        return getPropertyAs(CarProperty.MAINTENANCE, Maintenance.class);
    }

    @Override
    public final Fuel getLoad() {
        return getPropertyAs(CarProperty.FUEL, Fuel.class);
    }

    @Override
    public final StepPlan getDecoderConfig() {
        return getPropertyAs(CarProperty.ACCELERATION, StepPlan.class);
    }

    @Override
    public final Position getCargo() {
        return position.get();
    }

    @Override
    public final void reset4() {
        setSpeed(-1.0F);
    }

    @Override
    public final void setPosition(double distance, long time) {
        TrackBlockHandler o = owner;
        if (o == null) {
            moveTo(distance, time, false);
        } else {
            o.setPosition(this, distance, time);
        }
    }

    @Override
    public final void setLength(float length) {
        updateFloat(CarProperty.LENGTH, length);
    }

    @Override
    public final void setSpeed(int step, int stepCount) {
        // Only queues an IndexedTask carrying the step and the step count for the listeners; no
        // field of the car changes here.
        EventDispatcher.execute(new IndexedTask(this, getListenerSet(), step, stepCount));
    }

    @Override
    public final void setTarget(InterfaceSlot line) {
        updateProperty(CarProperty.INTERFACE, line);
    }

    @Override
    public final void setId(ElementId id) {
        updateProperty(CarProperty.ID, id);
    }

    @Override
    public final void setAssignment(Address assignment) {
        updateProperty(CarProperty.ADDRESS, assignment);
    }

    @Override
    public final void setTarget(Configuration2 config) {
        updateProperty(CarProperty.CONFIGURATION, config);
    }

    @Override
    public final void setPermissions(PermissionSet permissions) {
        updateProperty(CarProperty.PERMISSIONS, permissions);
    }

    @Override
    public final void setPosition(FeedbackOffsets offsets) {
        updateProperty(CarProperty.FEEDBACK_OFFSETS, offsets);
    }

    @Override
    public final void setDelay(SignalDelay directionInfo) {
        updateProperty(CarProperty.DELAY, directionInfo);
    }

    @Override
    public final void setSpeedProfile(SpeedProfile speedInfo) {
        updateProperty(CarProperty.SPEED_INFO, speedInfo);
    }

    @Override
    public final void setRoutes(RouteChain routes) {
        updateProperty(CarProperty.ROUTES, routes);
    }

    protected final void notifyInfo(InfoCategory f) {
        EventDispatcher.execute(new ApplyEditTask(this, getListenerSet(), f));
    }

    @Override
    public final void setModel(train.net.protocol.Address decoder) {
        updateProperty(CarProperty.DECODER, decoder);
    }

    @Override
    public final void setRoute(RouteMessage message) {
        TrackBlockHandler o = owner;
        if (o == null) {
            tryRoute(message);
        } else if (getRoute() != message) {
            o.setMessage(this, message);
        }
    }

    @Override
    public final boolean tryRoute(RouteMessage message) {
        // getAndSet swaps first and then compares the previous value with equals; the previous
        // value starts as RouteMessage.EMPTY.
        boolean rv = !routeInfo.getAndSet(message).equals(message);
        if (rv) {
            notifyInfo(InfoCategory.ROUTE_INFO);
        }
        return rv;
    }

    @Override
    public void setTripProvider(TripProvider pr) {
        // The swap happens before the close, so the replaced provider is closed only after the new
        // one is in place.
        TripProvider old = pendingRoute.getAndSet(pr);
        if (old != null) {
            old.close();
        }
    }

    @Override
    public final void setLoad(Fuel fuel) {
        updateProperty(CarProperty.FUEL, fuel);
    }

    @Override
    public final void setTarget(ImageFile image) {
        updateProperty(CarProperty.IMAGE, image);
    }

    @Override
    public final void setSoundInfo(Maintenance maintenance) {
        updateProperty(CarProperty.MAINTENANCE, maintenance);
    }

    @Override
    public final void setFunctions(IndexedTable functions) {
        updateProperty(CarProperty.FUNCTIONS_INFO, functions);
    }

    @Override
    public final void setDecoderConfig(StepPlan acceleration) {
        updateProperty(CarProperty.ACCELERATION, acceleration);
    }

    @Override
    protected void firePropertyChanged(CarProperty prop, Object newValue) {
        if (prop == CarProperty.ADDRESS) {
            TrackBlockHandler o = owner;
            if (o != null) {
                o.attachLayout((Address) newValue, this);
            }
        } else if (prop == CarProperty.INTERFACE) {
            TrackBlockHandler o = owner;
            if (o != null) {
                o.attachTo((InterfaceSlot) newValue, this);
            }
        }
        super.firePropertyChanged(prop, newValue);
    }

    @Override
    public final void setOptions(EnumBitSet<CarCategory> options) {
        updateProperty(CarProperty.OPTIONS, options);
    }

    @Override
    public final void setDescription(String descr) {
        updateProperty(CarProperty.DESCRIPTION, descr);
    }

    @Override
    public final boolean moveTo(double distance, long time, boolean relative) {
        Position prev, next;
        do {
            prev = position.get();
            if (relative) {
                next = prev.add(distance, time);
            } else {
                next = prev.withDistance(distance, time);
            }
        } while (!position.compareAndSet(prev, next));
        boolean rv = !prev.equals(next);
        if (rv) {
            onPositionChanged(next);
            notifyPositionChanged();
        }
        return rv;
    }

    @Override
    public final boolean setSpeedRange(float speed, float range) {
        // A negative speed is stored as 0 but compared as requested. Example: stored 0.0,
        // setSpeedRange(-1, NaN) stores 0, finds 0.0 != -1, fires the speed notification with old
        // 0.0 and then notifyReverse. A NaN speed always counts as changed, because NaN != NaN.
        int old = speedBits.getAndSet(speed < 0 ? 0 : Float.floatToIntBits(speed));
        float fOld = Float.intBitsToFloat(old);
        boolean rv = fOld != speed;
        if (rv) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer(() -> "Desired speed change: " + getName() + " " + fOld + "->" + speed);
            }
            onSpeedChange(speed, range);
            notifySpeed(fOld);
            if (speed < 0.0F) {
                notifyReverse();
            }
        } else if (!Float.isNaN(range)) {
            onSpeedChange(speed, range);
        }
        return rv;
    }

    /**
     * Hook for subclasses, called with the new position before the listeners are notified, by both
     * moveTo and tryLoad.
     */
    protected void onPositionChanged(Position pos) {

    }

    @Override
    public final boolean setControlMode(ControlMode mode) {
        // Enum values are compared by identity; the listeners hear of a change only when the mode
        // really changes.
        boolean rv = controlType.getAndSet(mode) != mode;
        if (rv) {
            notifyInfo(InfoCategory.CONTROL_TYPE);
        }
        return rv;
    }

    @Override
    public final boolean addStatus(Direction dir) {
        // The old direction goes to the listeners so that they can see both values.
        Direction old = direction.getAndSet(dir);
        boolean rv = old != dir;
        if (rv) {
            notifyDirectionChange(old);
        }
        return rv;
    }

    @Override
    public final boolean tryLoad(Position position) {
        // Unlike moveTo, this replaces the position outright, with no compare-and-set loop, and
        // compares the old and new values with equals.
        boolean rv = !this.position.getAndSet(position).equals(position);
        if (rv) {
            onPositionChanged(position);
            notifyPositionChanged();
        }
        return rv;
    }

    @Override
    public final void addBlock(RouteState block) {
        TrackBlockHandler o = owner;
        if (o == null) {
            isAllowed(block);
        } else if (getBlock() != block) {
            o.setRouteState(this, block);
        }
    }

    @Override
    public final boolean isAllowed(RouteState block) {
        boolean rv = !routeState.getAndSet(block).equals(block);
        if (rv) {
            notifyInfo(InfoCategory.ROUTE_STATE);
        }
        return rv;
    }

    @Override
    public boolean reserve(Target signal) {
        Target old = target.getAndSet(signal);
        boolean rv = !Comparisons.equalObjects(old, signal);
        if (rv) {
            notifySignalChanged(old);
        }
        return rv;
    }

    @Override
    public boolean reserveRange(Target signal, Target expected) {
        TrackBlockHandler o = owner;
        if (o == null) {
            return releaseRange(signal, expected);
        } else {
            return Comparisons.equalObjects(getSignal(), signal) ? false :
                    o.changeSignal(this, signal, expected);
        }
    }

    @Override
    public boolean releaseRange(Target signal, Target expected) {
        // AtomicReference.compareAndSet compares expected by reference. On success, expected was
        // the replaced value, so it is passed on as the old one.
        boolean rv = target.compareAndSet(expected, signal);
        if (rv) {
            notifySignalChanged(expected);
        }
        return rv;
    }

    protected final void notifySignalChanged(Target oldValue) {
        EventDispatcher.execute(new SignalTask(this, getListenerSet(), oldValue));
    }

    @Override
    public final StepPlan getConfig() {
        return getPropertyAs(CarProperty.DECELERATION, StepPlan.class);
    }

    @Override
    public final void setConfig(StepPlan deceleration) {
        updateProperty(CarProperty.DECELERATION, deceleration);
    }

    @Override
    public final void moveSmooth(double distance, long time, boolean relative) {
        // The owner is used here through its VehicleListener type. Without an owner, the relative
        // flag goes straight to moveTo.
        VehicleListener o = owner;
        if (o == null) {
            moveTo(distance, time, relative);
        } else {
            o.moveVehicle(this, distance, time, relative);
        }
    }

    @Override
    public final void setSpeedLimit(float speed) {
        updateFloat(CarProperty.MAX_SPEED, speed);
    }

    @Override
    public final void setTargetSpeed(float speed, float accel) {
        TrackBlockHandler o = owner;
        if (o == null) {
            setSpeedRange(speed, accel);
        } else if (getSpeed() != speed) {
            o.setSpeedRange(this, speed, accel);
        }
    }

    @Override
    public final void setFlag(int index, boolean on) {
        TrackBlockHandler o = owner;
        if (o == null) {
            setFunction(index, on);
        } else if (getSpeedProfile().getBit(index) != on) {
            o.setFlagAt(this, index, on);
        }
    }

    @Override
    public final void setMode(ControlMode mode) {
        TrackBlockHandler o = owner;
        if (o == null) {
            setControlMode(mode);
        } else if (getMode() != mode) {
            o.setMode(this, mode);
        }
    }

    @Override
    public final void removeStatus(Direction dir) {
        TrackBlockHandler o = owner;
        if (o == null) {
            addStatus(dir);
        } else {
            o.setDirectionOf(this, dir);
        }
    }

    /**
     * Hook for subclasses, receiving the requested speed and acceleration. setSpeedRange calls it
     * on a real change, and also on an unchanged speed with a non-NaN acceleration.
     */
    protected void onSpeedChange(float speed, float accel) {

    }

    @Override
    public final ControlMode getMode() {
        return controlType.get();
    }

    @Override
    public final Direction getStatus() {
        return direction.get();
    }

    @Override
    public final boolean isFlagSet(int step) {
        int old = decoderStep.getAndSet(step < 0 ? 0 : step);
        boolean rv = old != step;
        if (rv) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer(() -> "Decoder step change: " + getName() + " " + old + "->" + step);
            }
            notifyDecoderStep(old);
            if (step <= 0 && old > 0) {
                notifyDecoderStopped();
            }
        }
        return rv;
    }

    @Override
    public final void reset() {
        TrackBlockHandler o = owner;
        if (o != null) {
            // reset = FINISH (CommandDispatcher; a train's reset finishes too)
            o.setBlock(this);
        }
    }

    protected final void notifyDirectionChange(Direction oldValue) {
        EventDispatcher.execute(new ItemRequest(this, getListenerSet(), oldValue));
    }

    @Override
    public final RouteState getBlock() {
        return routeState.get();
    }

    @Override
    public final RouteMessage getRoute() {
        return routeInfo.get();
    }

    @Override
    public final void start() {
        TrackBlockHandler o = owner;
        if (o != null) {
            o.clearBlock(this); // start = STOP (CommandDispatcher), as a train's start
        } else {
            SignalUtils2.setAutomaticIfStopped(this);
        }
    }

    @Override
    public final float getLength() {
        return getFloatProperty(CarProperty.LENGTH);
    }

    @Override
    public final void setActive(boolean on) {
        TrackBlockHandler o = owner;
        if (o != null) {
            o.setFlag(this, on);
        }
    }

    @Override
    public final PermissionSet getPermissions() {
        return getPropertyAs(CarProperty.PERMISSIONS, PermissionSet.class);
    }

    @Override
    public final train.net.protocol.Address getController() {
        return getPropertyAs(CarProperty.DECODER, train.net.protocol.Address.class);
    }

    protected final void notifySpeed(float oldValue) {
        EventDispatcher.execute(new ParamApplier(this, getListenerSet(), oldValue));
    }

    @Override
    protected final void self() {
        EventDispatcher.execute(new PlanRequestSimple(this, getListenerSet()));
    }

    protected final void notifyReverse() {
        EventDispatcher.execute(new OwnerTask(this, getListenerSet()));
    }

    protected final void notifyPositionChanged() {
        // Uses the car's own scheduler when it has one, so that position updates follow that
        // scheduler, and EventDispatcher otherwise.
        Scheduler ts = getScheduler();
        if (ts != null) {
            ts.execute(updateTask);
        } else {
            EventDispatcher.execute(updateTask);
        }
    }

    @Override
    public final void setName(String name) {
        updateProperty(CarProperty.NAME, name);
    }

    @Override
    public final void setOn(boolean on) {
        updateBoolean(CarProperty.ACTIVE, on);
    }

    /** A car has no stop issue to keep (trains keep theirs). */
    @Override
    public final void applyConfig(StopIssue issue) {
    }

    @Override
    public final void setComment(String descr) {
        updateProperty(CarProperty.COMMENT, descr);
    }

    @Override
    public final void stop() {
        if (getSpeed() > 0.0F) {
            setSpeed(0.0F);
        } else if (getPriority() > 0) {
            setPriority(0);
        }
    }

    protected final void notifyDecoderStopped() {
        EventDispatcher.execute(new RegisterTask(this, getListenerSet()));
    }

    @Override
    public final String toString() {
        // "speed" here shows the decoder step from getPriority, not the desired speed.
        return "Car (" + getAssignment() + "): " + getName() + ", speed " + getPriority() + ", " + getSpeedProfile();
    }

    @Override
    public final void setPriority(int index) {
        TrackBlockHandler o = owner;
        if (o == null) {
            isFlagSet(index);
        } else {
            o.setIndex(this, index);
        }
    }

    @Override
    protected final void notifyFunctionChanged(int step) {
        EventDispatcher.execute(new IndexApplyTask(this, getListenerSet(), step));
    }

    @Override
    public final ImageFile getStart() {
        return getPropertyAs(CarProperty.IMAGE, ImageFile.class);
    }

    /**
     * Not final, unlike the other notifiers, so subclasses can change how step changes are
     * announced.
     */
    protected void notifyDecoderStep(int oldValue) {
        EventDispatcher.execute(new PlanRequest(this, getListenerSet(), oldValue));
    }

    public final float getSpeedLimit() {
        // Returns the stored MAX_SPEED, which is NaN until setSpeedLimit is called.
        return getFloatProperty(CarProperty.MAX_SPEED);
    }

    @Override
    public final TrackObjectType getOwner() {
        return TrackObjectType.CAR;
    }

    @Override
    public final VehicleType getView() {
        return VehicleType.CAR;
    }

    @Override
    public final FeedbackOffsets getEndPosition() {
        return getPropertyAs(CarProperty.FEEDBACK_OFFSETS, FeedbackOffsets.class);
    }

    @Override
    public final void setSpeed(float speed) {
        setTargetSpeed(speed, Float.NaN);
    }
}
