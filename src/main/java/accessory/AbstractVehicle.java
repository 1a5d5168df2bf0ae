/*
 * Keeps a vehicle's state in two forms: settings (cabin side, gauge, length, maximum speed,
 * feedback offsets, filter, consist, functions, signal chain, active flag) live as properties of
 * the inherited holder, while runtime state (desired and real speed, direction, control mode,
 * block reservation, route state, route message) lives in atomic fields. Request methods such as
 * setRange, releaseReservation, setMode, clearDirection and setRoute hand the change to the owner
 * listener when one is set, and otherwise apply it here. Each apply method swaps the atomic value,
 * compares old with new, and queues listener tasks through EventDispatcher only when something
 * changed.
 */
package accessory;

import app.flow.path.RouteMessage;
import app.flow.path.RouteState;
import app.railway.control.Block;
import app.railway.control.BlockChangeType;
import app.railway.control.BlockReservation;
import app.railway.control.ControlMode;
import app.railway.control.DetectionType;
import app.railway.control.Direction;
import app.railway.control.ElementId;
import app.railway.control.EventDispatcher;
import app.railway.control.FeedbackOffsets;
import app.railway.control.InfoCategory;
import app.railway.control.ItemFilter;
import app.railway.control.NamedItem;
import app.railway.control.PropertyKey2;
import app.railway.control.Segment;
import app.railway.control.Side;
import app.railway.control.SignalChain;
import app.railway.control.StopIssue;
import app.railway.control.TrackObjectType;
import app.railway.control.Vehicle2;
import app.railway.control.Gauge;
import app.station.listeners.SegmentListener;
import app.util.EnumBitSet;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p> Class {@code AbstractVehicle} - base class of vehicles</p>
 */
public abstract class AbstractVehicle
		extends AbstractPropertyHolder<Segment, PropertyKey2, SegmentListener, TrackListener2>
		implements Segment
{
	private static Logger logger = Logger.getLogger(AbstractVehicle.class.getName());

	/**
	 * Desired speed as raw float bits, so AtomicInteger.getAndSet can swap it atomically; written
	 * by isInRange, decoded by getWeight.
	 */
	private final AtomicInteger desiredSpeedBits;
	/**
	 * Real speed as raw float bits; written by accepts and decoded by getSpeed.
	 */
	private final AtomicInteger realSpeedBits;
	private final AtomicReference<Direction> direction;
	private final AtomicReference<ControlMode> controlType;
	/**
	 * Current block reservation; replaced by tryReserve and by setDirection, which also compare
	 * the old and new sets for subset.
	 */
	private final AtomicReference<BlockReservation> dirState;
	private final AtomicReference<RouteState> routeState;
	private final AtomicReference<RouteMessage> routeInfo;

	public AbstractVehicle(String name, String description, boolean active)
	{
		super(name, description, PropertyKey2.CABIN);

		// Default values for every setting; the public setters later change them through
		// updateProperty, updateFloat and updateBoolean.
		super.putRawProperty(PropertyKey2.OPTIONS, Segment.DETECTION_TYPES);
		super.putRawProperty(PropertyKey2.GAUGE, Gauge.N);
		super.putRawProperty(PropertyKey2.CABIN, Side.FRONT);
		super.putRawBoolean(PropertyKey2.ACTIVE, active);
		super.putRawFloat(PropertyKey2.LENGTH, AbstractPropertyHolder.zero);
		super.putRawFloat(PropertyKey2.MAX_SPEED, AbstractPropertyHolder.zero);
		super.putRawProperty(PropertyKey2.FEEDBACK_OFFSETS, FeedbackOffsets.EMPTY);

		super.putRawProperty(PropertyKey2.PERMISSIONS, ItemFilter.empty);
		super.putRawProperty(PropertyKey2.COMPOSITION, TrainConsist.EMPTY);
		super.putRawProperty(PropertyKey2.FUNCTIONS, FunctionSet.EMPTY);
		super.putRawProperty(PropertyKey2.ROUTES, SignalChain.EMPTY);

		// A new AtomicInteger holds bit pattern 0, which decodes to 0.0f, so both speeds start at
		// zero.
		this.desiredSpeedBits = new AtomicInteger();
		this.realSpeedBits = new AtomicInteger();
		this.direction = new AtomicReference<Direction>(Direction.FORWARD);
		this.controlType = new AtomicReference<ControlMode>(ControlMode.SEMI);
		this.dirState = new AtomicReference<BlockReservation>(BlockReservation.EMPTY);
		this.routeState = new AtomicReference<RouteState>(RouteState.NONE);
		this.routeInfo = new AtomicReference<RouteMessage>(RouteMessage.EMPTY);
	}

	@Override
	public final float getWeight()
	{
		// Decodes the desired speed stored by isInRange; after a negative request this reads 0.0f,
		// not the negative value.
		return Float.intBitsToFloat(this.desiredSpeedBits.get());
	}

	@Override
	public final Side getSide()
	{
		return this.getPropertyAs(PropertyKey2.CABIN, Side.class);
	}

	@Override
	public final float getSpeed()
	{
		return Float.intBitsToFloat(this.realSpeedBits.get());
	}

	@Override
	public final EnumBitSet<DetectionType> getOptions()
	{
		// Unchecked cast: the stored EnumBitSet is returned as EnumBitSet<DetectionType> without
		// checking its element type.
		return this.getPropertyAs(PropertyKey2.OPTIONS, EnumBitSet.class);
	}

	@Override
	public final boolean isOn()
	{
		return this.getBooleanProperty(PropertyKey2.ACTIVE);
	}

	@Override
	public final SignalChain getChain()
	{
		return this.getPropertyAs(PropertyKey2.ROUTES, SignalChain.class);
	}

	@Override
	public final void setLength(float length)
	{
		this.updateFloat(PropertyKey2.LENGTH, length);
	}

	@Override
	public final void setId(ElementId value)
	{
		this.updateProperty(PropertyKey2.ID, value);
	}

	@Override
	public final void applyConfig(StopIssue value)
	{
		// Stores nothing; it only queues a stop-issue event for the listeners.
		this.fireStopIssue(value);
	}

	@Override
	public final void setEntry(BlockChangeType type, Block block)
	{
		// The owner is read into a local once, so the null check and the call use the same
		// reference even if the field changes in between. Without an owner the block change is
		// dropped.
		TrackListener2 owner = this.owner;
		if(owner != null)
			owner.applyBlockChange(this, type, block);
	}

	public final void setFeedbackOffsets(FeedbackOffsets data)
	{
		this.updateProperty(PropertyKey2.FEEDBACK_OFFSETS, data);
	}

	/**
	 * Notifies control properties change to listeners
	 */
	protected final void notifyChange(InfoCategory key)
	{
		// The task captures the current listener set and the category; execute hands it to the
		// dispatcher instead of calling listeners here.
		EventDispatcher.execute(new SignalConfigTask(this, this.getListenerSet(), key));
	}

	public final void setCabin(Side value)
	{
		this.updateProperty(PropertyKey2.CABIN, value);
	}

	@Override
	public final void setConsist(TrainConsist composition)
	{
		this.updateProperty(PropertyKey2.COMPOSITION, composition);
	}

	@Override
	public final void setFunctions(FunctionSet value)
	{
		this.updateProperty(PropertyKey2.FUNCTIONS, value);
	}

	@Override
	public final void setFilter(ItemFilter value)
	{
		this.updateProperty(PropertyKey2.PERMISSIONS, value);
	}

	@Override
	public final void setRoute(RouteMessage value)
	{
		// Without an owner the message is applied at once through tryRoute. With an owner it is
		// forwarded only when it is not the same reference as the current one, while tryRoute
		// itself compares with equals.
		TrackListener2 owner = this.owner;
		if (owner == null)
			tryRoute(value);
		else if (this.getRoute() != value)
			owner.applyMessage(this, value);
	}

	@Override
	public final void setChain(SignalChain value)
	{
		this.updateProperty(PropertyKey2.ROUTES, value);
	}

	@Override
	public final void setVehicle(Vehicle2 value)
	{
		this.updateProperty(PropertyKey2.TYPE, value);
	}

	@Override
	public final void setGauge(Gauge value)
	{
		this.updateProperty(PropertyKey2.GAUGE, value);
	}

	@Override
	public final void setOptions(EnumBitSet<DetectionType> value)
	{
		this.updateProperty(PropertyKey2.OPTIONS, value);
	}

	@Override
	public final void setDescription(String description)
	{
		this.updateProperty(PropertyKey2.DESCRIPTION, description);
	}

	@Override
	public final boolean isInRange(float speed, float max)
	{
		// A negative desired speed is stored as bit pattern 0, i.e. 0.0f, but old is compared with
		// the raw argument. Example: stored 5.0, call with -1.0 stores 0.0, change is true, a
		// desired-speed event with old 5.0 is queued, and self() then queues a PinTask. A second
		// call with -1.0 sees old 0.0 != -1.0, so it fires again.
		int speedCode = Float.floatToIntBits(speed);
		float old = Float.intBitsToFloat(this.desiredSpeedBits.getAndSet((speed < 0.0f) ? 0 : speedCode));

		boolean change = (old != speed);
		if (change)
		{
			if (logger.isLoggable(Level.FINER))
				logger.finer("Desired speed change: " + this.getName() + " " + old + "->" + speed);

			this.fireDesiredSpeedChanged(old);
			// Only a negative request queues the extra PinTask, after the desired-speed event.
			if (speed < 0.0f)
				this.self();
		}

		return change;
	}

	@Override
	public final boolean tryReserve(BlockReservation dstone)
	{
		// A change is reported only when the old set is not a subset of the new one. Example: {A}
		// to {A,B} is silent, while {A,B} to {A} or to {C} runs the hook and queues an event
		// carrying the old set.
		BlockReservation old = this.dirState.getAndSet(dstone);
		boolean change = !old.isSubsetOf(dstone);

		if (change)
		{
			// The subclass hook runs before the listener event is queued, so it sees the new
			// reservation already set.
			this.onBlockChanged(old);
			this.fireBlockChanged(old);
		}

		return change;
	}

	@Override
	public final boolean setControlMode(ControlMode newValue)
	{
		// Modes are compared by identity; the control-type category is sent only when the mode
		// really changes.
		boolean change = (this.controlType.getAndSet(newValue) != newValue);
		if (change)
			this.notifyChange(InfoCategory.CONTROL_TYPE);

		return change;
	}

	/**
	 * Sets the direction of travel
	 */
	@Override
	public final boolean setDirection(Direction direction)
	{
		// On a real change the reservation is replaced by the current one's advance(), then the
		// direction hook and event run, and the block hook and event follow only if the old
		// reservation is not a subset of the advanced one.
		Direction old = this.direction.getAndSet(direction);
		boolean change = (old != direction);

		if (change)
		{
			// The new reservation is derived from the one held before the turn, so the hook and
			// events below see the direction already switched.
			BlockReservation dstate = this.getReservation().advance();
			BlockReservation oldState = this.dirState.getAndSet(dstate);

			if (logger.isLoggable(Level.FINER))
				logger.finer("Direction change: " + this.getName() + " " + old + "->" + direction);

			this.onDirectionChanged(old);
			// Direction events go through EventDispatcher.runDirect, while the other events in
			// this class use execute.
			this.fireDirectionChanged(old);

			if (!oldState.isSubsetOf(dstate))
			{
				this.onBlockChanged(oldState);
				this.fireBlockChanged(oldState);
			}
		}

		return change;
	}

	@Override
	public final boolean isAllowed(RouteState newValue)
	{
		// Route states are compared with equals, so an equal but distinct state sent again causes
		// no event.
		RouteState old = this.routeState.getAndSet(newValue);
		boolean change = !old.equals(newValue);

		if (change)
			this.notifyChange(InfoCategory.ROUTE_STATE);

		return change;
	}

	/** Requests the route state; the train registry has no request for it, so it is applied here. */
	@Override
	public final void addBlock(RouteState newValue)
	{
		// The change result is dropped; the state is applied locally even when an owner is set.
		this.isAllowed(newValue);
	}

	@Override
	public final void setMaxSpeed(float speed)
	{
		this.updateFloat(PropertyKey2.MAX_SPEED, speed);
	}

	@Override
	public final void setRange(float speed, float max)
	{
		// Without an owner the desired speed is applied here. With an owner it is forwarded when
		// max is a number or the speed differs from the stored desired speed. Example: stored 3.0,
		// setWeight(3.0) passes NaN and nothing is forwarded; setRange(3.0, 10.0) is forwarded.
		TrackListener2 owner = this.owner;
		if(owner == null)
			this.isInRange(speed, max);
		else if (!Float.isNaN(max) || (this.getWeight() != speed))
			owner.setSpeedRange(this, speed, max);
	}

	protected final void fireStopIssue(StopIssue issue)
	{
		// Queues the stop issue with the current listener set; applyConfig is the public path to
		// it.
		EventDispatcher.execute(new ObjectHandleTask(this, this.getListenerSet(), issue));
	}

	@Override
	public final void releaseReservation(BlockReservation dstone)
	{
		// With an owner the request is forwarded only when the current reservation is not a subset
		// of the given one. Example: holding {A,B}, a call with {A} is forwarded, a call with
		// {A,B,C} is not.
		TrackListener2 owner = this.owner;
		if(owner == null)
			this.tryReserve(dstone);
		else if (!this.getReservation().isSubsetOf(dstone))
			owner.setBlocks(this, dstone);
	}

	@Override
	public final void setMode(ControlMode newValue)
	{
		// Same pattern as setRange: local apply without an owner, otherwise forward only when the
		// mode differs by identity.
		TrackListener2 owner = this.owner;
		if(owner == null)
			this.setControlMode(newValue);
		else if(this.getMode() != newValue)
			owner.setControl(this, newValue);
	}

	@Override
	public final void clearDirection(Direction direction)
	{
		// Forwards only a real direction change; without an owner setDirection also advances the
		// reservation.
		TrackListener2 owner = this.owner;
		if(owner == null)
			this.setDirection(direction);
		else if (this.getDirection() != direction)
			owner.applyDirection(this, direction);
	}

	@Override
	public final void setName(String value)
	{
		this.updateProperty(PropertyKey2.NAME, value);
	}

	@Override
	public final boolean tryRoute(RouteMessage value)
	{
		// The atomic swap returns the previous message, so only one caller sees a given transition
		// as a change.
		RouteMessage old = this.routeInfo.getAndSet(value);
		boolean change = !old.equals(value);

		if (change)
			this.notifyChange(InfoCategory.ROUTE_INFO);

		return change;
	}

	/**
	 * Changes the current speed
	 * 
	 * @param speed the speed
	 */
	@Override
	public final void setWeight(float speed)
	{
		// NaN as max tells setRange to forward only when the speed differs from the stored desired
		// speed.
		this.setRange(speed, Float.NaN);
	}

	/**
	 * This method is invoked by {@link #tryReserve(BlockReservation)} before firing events
	 * 
	 * @param old the old set of blocks
	 */
	protected void onBlockChanged(BlockReservation old)
	{
	}

	/**
	 * Returns the control mode
	 * 
	 * @return the ControlMode
	 */
	@Override
	public final ControlMode getMode()
	{
		return this.controlType.get();
	}

	/**
	 * Returns the direction of travel
	 * 
	 * @return the Direction
	 */
	@Override
	public final Direction getDirection()
	{
		return this.direction.get();
	}

	/**
	 * Notifies block reservation changes to listeners
	 * 
	 * @param old the old state
	 */
	protected final void fireBlockChanged(BlockReservation old)
	{
		// Carries the old reservation; the new one can be read back through getReservation.
		EventDispatcher.execute(new SignalStatusTask(this, this.getListenerSet(), old));
	}

	@Override
	public final void reset()
	{
		TrackListener2 owner = this.owner;
		// Acts only through the owner; with no owner nothing happens.
		if(owner != null)
			owner.finishTrain(this);
	}

	/**
	 * This method is invoked by {@link #setDirection(Direction)} before firing events
	 * 
	 * @param old the old direction
	 */
	protected void onDirectionChanged(Direction old)
	{
	}

	/**
	 * Returns the current route state
	 * 
	 * @return the RouteState
	 */
	@Override
	public final RouteState getBlock()
	{
		return this.routeState.get();
	}
	
	/**
	 * Notifies direction changes to listeners
	 * 
	 * @param old the old direction
	 */
	protected void fireDirectionChanged(Direction old)
	{
		EventDispatcher.runDirect(new BoosterStatusTask(this, this.getListenerSet(), old));
	}

	/**
	 * Returns the current route information
	 * 
	 * @return the RouteMessage
	 */
	@Override
	public final RouteMessage getRoute()
	{
		return this.routeInfo.get();
	}

	@Override
	public final void setOn(boolean value)
	{
		this.updateBoolean(PropertyKey2.ACTIVE, value);
	}

	@Override
	public final void start()
	{
		// With an owner the request goes to owner.stopTrain; without one LocUtil.applyStop handles
		// the vehicle directly.
		TrackListener2 owner = this.owner;
		if(owner != null)
			owner.stopTrain(this);
		else
			LocUtil.applyStop(this);
	}

	@Override
	public final float getLength()
	{
		return this.getFloatProperty(PropertyKey2.LENGTH);
	}

	@Override
	public final Vehicle2 getType()
	{
		return this.getPropertyAs(PropertyKey2.TYPE, Vehicle2.class);
	}

	@Override
	public final void setActive(boolean value)
	{
		TrackListener2 owner = this.owner;
		// Does not touch the ACTIVE property (setOn does); it only asks the owner, and does
		// nothing without one.
		if(owner != null)
			owner.setStart(this, value);
	}

	@Override
	public final ItemFilter getFilter()
	{
		return this.getPropertyAs(PropertyKey2.PERMISSIONS, ItemFilter.class);
	}

	/**
	 * Returns the block reservation
	 * 
	 * @return the BlockReservation
	 */
	@Override
	public final BlockReservation getReservation()
	{
		return this.dirState.get();
	}

	@Override
	public final boolean accepts(float bsSpeed)
	{
		// The real speed is stored unchanged, negative values included. On a change a real-speed
		// event is queued first, then a stopped event when it drops to 0 from a positive value, or
		// a started event when it leaves 0. Example: 0 to 2.5 gives real-speed plus started; 2.5
		// to 0 gives real-speed plus stopped; -1.0 to 0 gives only real-speed.
		int newSpeedCode = Float.floatToIntBits(bsSpeed);
		float old = Float.intBitsToFloat(this.realSpeedBits.getAndSet(newSpeedCode));
		boolean change = (old != bsSpeed);

		if (change)
		{
			if (logger.isLoggable(Level.FINER))
				logger.finer("Real speed change: " + this.getName() + " " + old + "->" + bsSpeed);

			this.fireRealSpeedChanged(old);
			if (bsSpeed == 0.0f)
			{
				if (old > 0.0f)
					this.fireStopped();
			}
			else if (old == 0.0f)
			{
				this.fireStarted();
			}
		}

		return change;
	}

	/**
	 * Notifies desired speed changes to listeners
	 * 
	 * @param oldSpeed the old speed
	 */
	protected final void fireDesiredSpeedChanged(float oldSpeed)
	{
		EventDispatcher.execute(new BoosterPowerTask(this, this.getListenerSet(), oldSpeed));
	}

	/**
	 * Notifies real speed changes to listeners
	 * 
	 * @param oldSpeed the old speed
	 */
	protected final void fireRealSpeedChanged(float oldSpeed)
	{
		EventDispatcher.execute(new FloatSetterTask(this, this.getListenerSet(), oldSpeed));
	}

	protected final void self()
	{
		// Queues a PinTask with no value; isInRange calls it after a negative desired speed.
		EventDispatcher.execute(new PinTask(this, this.getListenerSet()));
	}

	protected final void fireStarted()
	{
		EventDispatcher.execute(new TargetHandler(this, this.getListenerSet()));
	}

	protected final void fireStopped()
	{
		EventDispatcher.execute(new TargetTask(this, this.getListenerSet()));
	}

	@Override
	public final TrainConsist getConsist()
	{
		return this.getPropertyAs(PropertyKey2.COMPOSITION, TrainConsist.class);
	}

	public final void reverseDirection()
	{
		// Only a positive desired speed is first replaced by a -1.0 request, which a vehicle
		// without an owner stores as 0.0; the reverse direction is requested after that, through
		// the owner when one is set.
		if(this.getWeight() > 0.0f)
			this.setWeight(-1.0f);

		this.clearDirection(this.getDirection().reverse());
	}

	@Override
	public final void setComment(String value)
	{
		this.updateProperty(PropertyKey2.COMMENT, value);
	}

	@Override
	public final FunctionSet getFunctions()
	{
		return this.getPropertyAs(PropertyKey2.FUNCTIONS, FunctionSet.class);
	}

	@Override
	public String toString()
	{
		String name = this.getName();
		String description = this.getDescription();
		NamedItem type = this.getType();
		// Capacity is the two text lengths plus 10; name and description must be non-null or
		// length() throws.
		StringBuffer buffer = new StringBuffer(name.length() + 10 + description.length());
		buffer.append(name);
		
		if(description.length() > 0)
		{
			buffer.append(" / ").append(description);
		}
		
		// The type is optional and is skipped when unset.
		if(type != null)
			buffer.append(", type=").append(type.getName());
		
		buffer.append(", length=").append(this.getLength());
		
		buffer.append(", maxSpeed=").append(this.getMaxSpeed());
		
		return buffer.toString();
	}

	@Override
	public final Gauge getGauge()
	{
		return this.getPropertyAs(PropertyKey2.GAUGE, Gauge.class);
	}

	@Override
	public final float getMaxSpeed()
	{
		return this.getFloatProperty(PropertyKey2.MAX_SPEED);
	}

	@Override
	public final TrackObjectType getOwner()
	{
		// Fixed value for every vehicle subclass.
		return TrackObjectType.TRAIN;
	}

	@Override
	public final FeedbackOffsets getFeedbackOffsets()
	{
		return this.getPropertyAs(PropertyKey2.FEEDBACK_OFFSETS, FeedbackOffsets.class);
	}
}
