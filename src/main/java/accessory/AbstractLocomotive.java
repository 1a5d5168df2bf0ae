/*
 * Models a locomotive whose configuration sits in the inherited property map, while its
 * fast-changing runtime state (direction, decoder step, desired speed and position) is held in
 * atomic fields. Most mutators follow one pattern: when an owner listener is set, the request is
 * forwarded to it; otherwise the local state is changed directly through addStatus, moveTo,
 * setSpeedRange, isFlagSet or setFunction. Each runtime change that takes effect is announced to
 * listeners by a task handed to EventDispatcher. Position changes also run the shared updateTask,
 * on the scheduler if there is one. The constructor seeds the default properties before it creates
 * the atomic fields.
 */
package accessory;

import app.railway.control.Address;
import app.railway.control.Configuration2;
import app.railway.control.Detection;
import app.railway.control.Direction;
import app.railway.control.ElementId;
import app.railway.control.EventDispatcher;
import app.railway.control.FeedbackOffsets;
import app.railway.control.Fuel;
import app.railway.control.ImageFile;
import app.railway.control.IndexedTable;
import app.railway.control.ItemFilter;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveProperty;
import app.railway.control.LocomotiveType;
import app.railway.control.Maintenance;
import app.railway.control.Polarity;
import app.railway.control.Position;
import app.railway.control.Scheduler;
import app.railway.control.Segment;
import app.railway.control.Side;
import app.railway.control.SignalDelay;
import app.railway.control.SpeedProfile;
import app.railway.control.StepPlan;
import app.railway.control.TrackItemView;
import app.railway.control.TrackObjectType;
import accessory.CarUpdateListener;
import app.railway.control.VehicleType;
import train.net.protocol.GenericAddress;
import app.control.InterfaceSlot;
import app.station.listeners.SensorListener;
import app.railway.control.Gauge;
import app.util.EnumBitSet;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractLocomotive extends CountingVehicleBase<Locomotive2, LocomotiveProperty, SensorListener, CarUpdateListener>
                                  implements Locomotive2
{
	/**
	 * Used only for FINER traces of desired-speed and decoder-step changes.
	 */
	private static final Logger LOG = Logger.getLogger(AbstractLocomotive.class.getName());
	/**
	 * Passed to the superclass and also stored as the DECODER property, so both start from the
	 * same address.
	 */
	private static final train.net.protocol.Address DEFAULT_DECODER = GenericAddress.DEFAULT_ADDRESS;

	/**
	 * Current travel direction. It is replaced atomically by addStatus and read by getStatus.
	 */
	private final AtomicReference<Direction> direction;
	/**
	 * decoderStep holds the step that getPriority reports. speed2 holds the desired speed as raw
	 * float bits so that it can be swapped atomically; its initial bits of 0 decode to 0.0f.
	 */
	private final AtomicInteger decoderStep, speed2;
	/**
	 * Current position. moveTo updates it with compare-and-set, and tryLoad replaces it outright.
	 */
	private final AtomicReference<Position> state2;
	/**
	 * A single ItemRunner instance that every scheduleUpdate call reuses.
	 */
	private final Runnable updateTask;

	protected AbstractLocomotive(String id, String name, LocomotiveType type, boolean active, Direction initialDirection)
	{
		super(id, name, LocomotiveProperty.CABIN, DEFAULT_DECODER);

		// SPEED_INFO is not seeded here, so isActive reports false until setSpeedInfo stores a
		// forward profile.
		putRawProperty(LocomotiveProperty.OPTIONS, OPTIONS_TYPE);
		putRawProperty(LocomotiveProperty.ADDRESS, Address.NONE);
		putRawBoolean(LocomotiveProperty.ACTIVE, active);
		putRawProperty(LocomotiveProperty.INITIAL_DIRECTION, initialDirection);
		putRawProperty(LocomotiveProperty.TYPE, type);
		putRawProperty(LocomotiveProperty.GAUGE, Gauge.N);
		putRawProperty(LocomotiveProperty.CABIN, Side.BOTH);
		putRawProperty(LocomotiveProperty.POLARITY, Polarity.NORMAL);
		putRawFloat(LocomotiveProperty.LENGTH, AbstractPropertyHolder.zero);
		putRawFloat(LocomotiveProperty.MAX_SPEED, AbstractPropertyHolder.zero);
		putRawFloat(LocomotiveProperty.MAX_SPEED_BACKWARDS, AbstractPropertyHolder.zero);
		putRawProperty(LocomotiveProperty.DELAY, SignalDelay.DEFAULT);
		putRawProperty(LocomotiveProperty.ACCELERATION, StepPlan.EMPTY);
		putRawProperty(LocomotiveProperty.DECELERATION, StepPlan.EMPTY);
		putRawProperty(LocomotiveProperty.DECODER, DEFAULT_DECODER);
		putRawProperty(LocomotiveProperty.CONFIGURATION, Configuration2.EMPTY);
		putRawInt(LocomotiveProperty.KICKSTART, 0);
		putRawProperty(LocomotiveProperty.FEEDBACK_OFFSETS, FeedbackOffsets.EMPTY);
		putRawProperty(LocomotiveProperty.FUNCTIONS_INFO, IndexedTable.EMPTY);
		putRawProperty(LocomotiveProperty.PERMISSIONS, ItemFilter.empty);
		putRawProperty(LocomotiveProperty.MAINTENANCE, Maintenance.NONE);
		putRawProperty(LocomotiveProperty.FUEL, Fuel.NONE);
		putRawProperty(LocomotiveProperty.IMAGE, ImageFile.EMPTY);

		// Starts equal to the INITIAL_DIRECTION property, but only this field changes afterwards.
		direction = new AtomicReference<>(initialDirection);
		decoderStep = new AtomicInteger(0);
		speed2 = new AtomicInteger();
		state2 = new AtomicReference<>(Position.zero);
		updateTask = new ItemRunner(this);
	}

	@Override
	public final float getSpeed(Direction direction)
	{
		// Only a backward direction selects the backward maximum; FORWARD and NONE both read
		// MAX_SPEED.
		return getFloatProperty(direction.isBackward() ? LocomotiveProperty.MAX_SPEED_BACKWARDS : LocomotiveProperty.MAX_SPEED);
	}

	@Override
	public final boolean isActive()
	{
		// Depends only on a forward speed profile being stored, not on the ACTIVE flag that isOn
		// reads.
		return getPropertyAs(LocomotiveProperty.SPEED_INFO, SpeedProfile.class) != null;
	}

	/**
	 * Converts the current decoder step, not the desired float speed, into a speed.
	 */
	@Override
	public final float getMaxSpeed() { return SpeedMathKt.getSpeedForStep(this, getPriority()); }

	@Override
	public final InterfaceSlot getTarget() { return getPropertyAs(LocomotiveProperty.INTERFACE, InterfaceSlot.class); }

	@Override
	public final Configuration2 getTarget2() { return getPropertyAs(LocomotiveProperty.CONFIGURATION, Configuration2.class); }

	@Override
	public final Maintenance getDecoder() { return getPropertyAs(LocomotiveProperty.MAINTENANCE, Maintenance.class); }

	@Override
	public final Position getCargo() { return state2.get(); }

	@Override
	public final Side getSpeed2() { return getPropertyAs(LocomotiveProperty.CABIN, Side.class); }

	@Override
	public final Polarity getPolarity() { return getPropertyAs(LocomotiveProperty.POLARITY, Polarity.class); }

	@Override
	public final SignalDelay getDelay() { return getPropertyAs(LocomotiveProperty.DELAY, SignalDelay.class); }

	@Override
	public final void reset5()
	{
		// A positive desired speed is first replaced by -1, which setSpeedRange stores as 0 while
		// also firing a reverse notification. The opposite direction is then requested.
		if (getSpeed() > 0) setSpeed(-1);
		removeStatus(getStatus().reverse());
	}

	@Override
	public final void setPosition(double distance, long time)
	{
		// Copied into a local so that the null check and the call use the same reference.
		CarUpdateListener owner = this.owner;

		// Without an owner, the distance is applied as an absolute position.
		if (owner == null) moveTo(distance, time, false);
		else owner.onCarDistance(this, distance, time);
	}

	@Override
	public final boolean moveTo(double distance, long time, boolean relative)
	{
		Position p2, p1;

		// Recomputes from a fresh snapshot until no concurrent update slipped in between the read
		// and the compare-and-set.
		do
		{
			p1 = state2.get();
			p2 = relative ? p1.add(distance, time) : p1.withDistance(distance, time);
		}
		while (!state2.compareAndSet(p1, p2));

		// An unchanged position returns false and skips both the hook and the scheduled update.
		boolean result = !p1.equals(p2);

		if (result)
		{
			onStateChanged(p2);
			scheduleUpdate();
		}

		return result;
	}

	@Override
	public final ItemFilter getFilter() { return getPropertyAs(LocomotiveProperty.PERMISSIONS, ItemFilter.class); }

	@Override
	public final EnumBitSet<Detection> getOptions() { return getPropertyAs(LocomotiveProperty.OPTIONS, EnumBitSet.class); }

	@Override
	public final boolean isReversed() { return true; }

	@Override
	public final boolean isOn() { return getBooleanProperty(LocomotiveProperty.ACTIVE); }

	@Override
	public final Segment getFunctions2() { return getPropertyAs(LocomotiveProperty.TRAIN, Segment.class); }

	@Override
	public final void reset3() { setProperty(LocomotiveProperty.INTERFACE, null); }

	@Override
	public SpeedProfile getFunctionState()
	{
		// Prefers the backward profile while moving backward and falls back to the forward one
		// when none is stored.
		if (getStatus().isBackward())
		{
			SpeedProfile speedProfile = getPropertyAs(LocomotiveProperty.SPEED_INFO_BACKWARDS, SpeedProfile.class);
			if (speedProfile != null) return speedProfile;
		}

		return getPropertyAs(LocomotiveProperty.SPEED_INFO, SpeedProfile.class);
	}

	@Override
	public final SpeedProfile getSpeedInfo(Direction direction)
	{
		return getPropertyAs(direction.isBackward() ? LocomotiveProperty.SPEED_INFO_BACKWARDS : LocomotiveProperty.SPEED_INFO, SpeedProfile.class);
	}

	@Override
	public final int getPriority() { return decoderStep.get(); }

	@Override
	public final TrackObjectType getOwner() { return TrackObjectType.LOCOMOTIVE; }

	@Override
	public final FeedbackOffsets getEndPosition() { return getPropertyAs(LocomotiveProperty.FEEDBACK_OFFSETS, FeedbackOffsets.class); }

	@Override
	public final ImageFile getStart() { return getPropertyAs(LocomotiveProperty.IMAGE, ImageFile.class); }

	/**
	 * Without an owner, the -1 ends up stored as 0 and fires both the speed and the reverse
	 * notifications.
	 */
	@Override
	public final void reset4() { setSpeed(-1); }

	@Override
	public final Gauge getGauge() { return getPropertyAs(LocomotiveProperty.GAUGE, Gauge.class); }

	@Override
	public final StepPlan getDecoderConfig() { return getPropertyAs(LocomotiveProperty.ACCELERATION, StepPlan.class); }

	@Override
	public final train.net.protocol.Address getController() { return getPropertyAs(LocomotiveProperty.DECODER, train.net.protocol.Address.class); }

	public final int getKickstart() { return getIntProperty(LocomotiveProperty.KICKSTART); }

	/** The decoder's step count. */
	@Override
	public final int getSteps() { return getFunctionCount(); }

	@Override
	public final float getSpeed() { return Float.intBitsToFloat(speed2.get()); }

	@Override
	public final float getLength() { return getFloatProperty(LocomotiveProperty.LENGTH); }

	@Override
	public final StepPlan getConfig() { return getPropertyAs(LocomotiveProperty.DECELERATION, StepPlan.class); }

	@Override
	public final LocomotiveType getType() { return getPropertyAs(LocomotiveProperty.TYPE, LocomotiveType.class); }

	@Override
	public final void stop()
	{
		// Only one action per call: a positive desired speed is zeroed first, and the decoder step
		// is reset only once the speed is no longer positive.
		if (getSpeed() > 0) setSpeed(0);
		else if (getPriority() > 0) setPriority(0);
	}

	@Override
	public final IndexedTable getFunctions() { return getPropertyAs(LocomotiveProperty.FUNCTIONS_INFO, IndexedTable.class); }

	@Override
	public final Fuel getLoad() { return getPropertyAs(LocomotiveProperty.FUEL, Fuel.class); }

	@Override
	public final String toString()
	{
		// The "speed" shown here is the decoder step from getPriority, not the float desired
		// speed.
		return "Loc (" + getAssignment() + "): " + getName() + ", speed " + getPriority() + ", direction=" + getStatus() + ", " + getSpeedProfile();
	}

	@Override
	public final Address getAssignment() { return getPropertyAs(LocomotiveProperty.ADDRESS, Address.class); }

	/**
	 * Unlike setPosition, the relative flag is passed through on both paths.
	 */
	@Override
	public final void moveSmooth(double distance, long time, boolean relative)
	{
		CarUpdateListener owner = this.owner;
		if (owner == null) moveTo(distance, time, relative);
		else owner.moveVehicle(this, distance, time, relative);
	}

	@Override
	public final void setTargetSpeed(float speed, float acceleration)
	{
		CarUpdateListener owner = this.owner;

		if (owner == null) setSpeedRange(speed, acceleration);
		else
		{
			// A request with NaN acceleration and an unchanged speed is dropped. A request with a
			// numeric acceleration, such as speed 0.5 already set with acceleration 2, is still
			// forwarded.
			if (Float.isNaN(acceleration) && getSpeed() == speed) return;
			owner.onCarSpeed(this, speed, acceleration);
		}
	}

	/**
	 * Hook called by setSpeedRange before listeners are notified.
	 */
	protected void onSpeedChange(float v, float a) {}

	/**
	 * Hook called after a position change and before the update task is scheduled.
	 */
	protected void onStateChanged(Position position) {}

	@Override
	protected void putProperty(LocomotiveProperty property, Object value)
	{
		// The owner is told about address and interface changes before they are stored
		if (property == LocomotiveProperty.ADDRESS)
		{
			TrackItemView owner = this.owner;
			if (owner != null) owner.attachLayout((Address) value, this);
		}
		else if (property == LocomotiveProperty.INTERFACE)
		{
			TrackItemView owner = this.owner;
			if (owner != null) owner.attachTo((InterfaceSlot) value, this);
		}

		// Every property, including the two intercepted above, ends up stored by the superclass.
		super.putProperty(property, value);
	}

	@Override
	public final void setLength(float length) { updateFloat(LocomotiveProperty.LENGTH, length); }

	@Override
	public final boolean setSpeedRange(float speed, float acceleration)
	{
		int integer = Float.floatToIntBits(speed);
		// A negative request stores the bits of 0; getAndSet returns the previous speed for the
		// comparison.
		float value = Float.intBitsToFloat(speed2.getAndSet(speed < 0 ? 0 : integer));

		// Compares against the requested value, not the stored one. A previous 0 with a request of
		// -1 gives true, so the reverse notification fires even though 0 stays stored.
		boolean result = value != speed;

		if (result)
		{
			if (LOG.isLoggable(Level.FINER)) LOG.finer("Desired speed change: " + getName() + " " + value + "->" + speed);
			onSpeedChange(speed, acceleration);
			// Listeners receive the previous speed.
			notifySpeed(value);
			if (speed < 0) notifyReverse();
		}
		else if (!Float.isNaN(acceleration)) onSpeedChange(speed, acceleration);

		return result;
	}

	@Override
	public final boolean addStatus(Direction direction)
	{
		// Swaps in the new direction; listeners are told only when it differs, and they get the
		// old value.
		Direction old = this.direction.getAndSet(direction);
		boolean result = old != direction;
		if (result) notifyDirectionChange(old);
		return result;
	}

	@Override
	public final boolean tryLoad(Position position)
	{
		// Replaces the position outright instead of computing it as moveTo does, then fires the
		// same callbacks.
		Position old = state2.getAndSet(position);

		boolean result = !old.equals(position);

		if (result)
		{
			onStateChanged(position);
			scheduleUpdate();
		}

		return result;
	}

	@Override
	public final boolean isFlagSet(int index)
	{
		// Stores the decoder step clamped below at 0. The result compares the old step with the
		// requested index, so -1 over a stored 0 still reports a change.
		int value = decoderStep.getAndSet(index < 0 ? 0 : index);
		boolean result = value != index;

		if (result)
		{
			if (LOG.isLoggable(Level.FINER)) LOG.finer("Decoder step change: " + getName() + " " + value + "->" + index);
			notifyDecoderStep(value);
		}

		return result;
	}

	@Override
	public final void setFlag(int index, boolean state)
	{
		TrackItemView owner = (TrackItemView) this.owner;

		// Without an owner the function is set directly. With one, the request is forwarded only
		// when the bit differs from the current state.
		if (owner == null) setFunction(index, state);
		else if (getSpeedProfile().getBit(index) != state) owner.setFlag(this, index, state);
	}

	@Override
	public final Direction getStatus() { return direction.get(); }

	@Override
	public final void removeStatus(Direction direction)
	{
		TrackItemView owner = (TrackItemView) this.owner;

		if (owner == null) addStatus(direction);
		else
		{
			// Forwarded to the owner only when the direction would actually change.
			if (getStatus() != direction) owner.setDirectionOf(this, direction);
		}
	}

	@Override
	public final void setKickstart(int kickstart) { updateInt(LocomotiveProperty.KICKSTART, kickstart); }

	/**
	 * Each notify method wraps the listener set, and where relevant the previous value, in a task
	 * that EventDispatcher runs.
	 */
	@Override
	protected final void notifyFunctionChanged(int lastStep) { EventDispatcher.execute(new SlotApplyTask(this, getListenerSet(), lastStep)); }

	protected void notifyDirectionChange(Direction oldDirection)
	{ EventDispatcher.execute(new ModeDispatchTask(this, getListenerSet(), oldDirection)); }

	protected void notifyDecoderStep(int value)
	{ EventDispatcher.execute(new LocomotiveIndexNotifier(this, getListenerSet(), value)); }

	@Override
	protected final void self() { EventDispatcher.execute(new ItemBroadcast(this, getListenerSet())); }

	protected final void notifySpeed(float lastSpeed) { EventDispatcher.execute(new ScaledUpdate(this, getListenerSet(), lastSpeed)); }

	protected final void notifyReverse() { EventDispatcher.execute(new ItemBroadcastSimple(this, getListenerSet())); }

	protected final void applySpeed(int desiredSpeed)
	{
		// Without an owner, the step is stored locally through isFlagSet; otherwise the owner
		// decides.
		TrackItemView owner = (TrackItemView) this.owner;

		if (owner == null) isFlagSet(desiredSpeed);
		else owner.setIndex(this, desiredSpeed);
	}

	protected final void scheduleUpdate()
	{
		// Runs the shared updateTask on the scheduler when one exists, and otherwise on the event
		// dispatcher.
		Scheduler scheduler = getScheduler();
		if (scheduler != null) scheduler.execute(updateTask);
		else EventDispatcher.execute(updateTask);
	}

	@Override
	public final void setAssignment(Address address) { updateProperty(LocomotiveProperty.ADDRESS, address); }

	@Override
	public final void setTarget(Configuration2 configuration)
	{
		updateProperty(LocomotiveProperty.CONFIGURATION, configuration);

	}

	@Override
	public final void setDescription(String name) { updateProperty(LocomotiveProperty.DESCRIPTION, name); }

	@Override
	public final void setName(String name) { updateProperty(LocomotiveProperty.NAME, name); }

	@Override
	public final void setOn(boolean on) { updateBoolean(LocomotiveProperty.ACTIVE, on); }

	@Override
	public final void setPosition(FeedbackOffsets position) { updateProperty(LocomotiveProperty.FEEDBACK_OFFSETS, position); }

	/**
	 * Caps the request at getFunctionCount, which getSteps also returns: with 28 steps, a request
	 * of 40 becomes 28. Negative requests end up stored as 0 by isFlagSet.
	 */
	@Override
	public final void setPriority(int desiredModification) { applySpeed(Math.min(desiredModification, getFunctionCount())); }

	@Override
	public final void setComment(String comment) { updateProperty(LocomotiveProperty.COMMENT, comment); }

	@Override
	public final void setTarget(InterfaceSlot target) { updateProperty(LocomotiveProperty.INTERFACE, target); }

	@Override
	public final void setSide(Side speed) { updateProperty(LocomotiveProperty.CABIN, speed); }

	@Override
	public final void setDelay(SignalDelay direction) { updateProperty(LocomotiveProperty.DELAY, direction); }

	/**
	 * Applied asynchronously through a dispatched task rather than on the calling thread.
	 */
	@Override
	public final void setSpeed(int desiredValue, int ticks) { EventDispatcher.execute(new RangeApplyTask(this, getListenerSet(), desiredValue, ticks)); }

	@Override
	public final void setId(ElementId id) { updateProperty(LocomotiveProperty.ID, id); }

	@Override
	public final void setConfig(StepPlan profile) { updateProperty(LocomotiveProperty.DECELERATION, profile); }

	@Override
	public final void setSoundInfo(Maintenance soundInfo) { updateProperty(LocomotiveProperty.MAINTENANCE, soundInfo); }

	@Override
	public final void setLoad(Fuel load) { updateProperty(LocomotiveProperty.FUEL, load); }

	@Override
	public final void setFilter(ItemFilter permissions) { updateProperty(LocomotiveProperty.PERMISSIONS, permissions); }

	@Override
	public final void setTarget(ImageFile image) { updateProperty(LocomotiveProperty.IMAGE, image); }

	@Override
	public final void setType(LocomotiveType type) { updateProperty(LocomotiveProperty.TYPE, type); }

	@Override
	public final void setGauge(Gauge gauge) { updateProperty(LocomotiveProperty.GAUGE, gauge); }

	@Override
	public final void setSpeedInDirection(float value, Direction target)
	{
		final LocomotiveProperty key;
		switch (target)
		{
			case NONE:
				// sets the forward value, then falls through to set the backward one as well
				updateFloat(LocomotiveProperty.MAX_SPEED, value);
			case BACKWARD:
				key = LocomotiveProperty.MAX_SPEED_BACKWARDS;
				break;
			case FORWARD:
				key = LocomotiveProperty.MAX_SPEED;
				break;
			// Any other direction value leaves both maxima untouched.
			default:
				return;
		}

		updateFloat(key, value);
	}

	@Override
	public final void setSpeedInfo(SpeedProfile speed, Direction target)
	{
		final LocomotiveProperty key;
		switch (target)
		{
			case BACKWARD:
				key = LocomotiveProperty.SPEED_INFO_BACKWARDS;
				break;
			case FORWARD:
				key = LocomotiveProperty.SPEED_INFO;
				break;
			// NONE stores the forward profile and clears the backward one, then falls into the
			// default return. After that, getFunctionState uses the forward profile in both
			// directions.
			case NONE:
				updateProperty(LocomotiveProperty.SPEED_INFO, speed);
				updateProperty(LocomotiveProperty.SPEED_INFO_BACKWARDS, null);
			default:
				return;
		}

		updateProperty(key, speed);
	}

	@Override
	public final void addSegment(Segment train) { updateProperty(LocomotiveProperty.TRAIN, train); }

	@Override
	public final void setModel(train.net.protocol.Address address) { updateProperty(LocomotiveProperty.DECODER, address); }

	@Override
	public final void setOptions(EnumBitSet<Detection> options) { updateProperty(LocomotiveProperty.OPTIONS, options); }

	@Override
	public final void setDecoderConfig(StepPlan config) { updateProperty(LocomotiveProperty.ACCELERATION, config); }

	/**
	 * NaN marks that no acceleration was given, so with an owner a request for the current speed
	 * is dropped.
	 */
	@Override
	public final void setSpeed(float value) { setTargetSpeed(value, Float.NaN); }

	@Override
	public final void setPolarity(Polarity polarity) { updateProperty(LocomotiveProperty.POLARITY, polarity); }

	@Override
	public final void setFunctions(IndexedTable functions) { updateProperty(LocomotiveProperty.FUNCTIONS_INFO, functions); }

	/**
	 * Returns the constructor's value, not the current direction held by getStatus.
	 */
	@Override
	public final Direction getInitialDirection() { return getPropertyAs(LocomotiveProperty.INITIAL_DIRECTION, Direction.class); }

	@Override
	public final VehicleType getView() { return VehicleType.LOCOMOTIVE; }
}
