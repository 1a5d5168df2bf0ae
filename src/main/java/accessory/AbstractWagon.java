/*
 * Implements a wagon whose settings live as typed entries in the property store it inherits. Only
 * direction and decoder step are kept outside that store, in atomic fields. Getters read entries
 * with getPropertyAs, and setters write them through updateProperty, updateFloat or updateBoolean.
 * The firePropertyChanged override tells the owning WagonObserver about address and interface
 * changes before the base class notifies listeners. setFlag, removeStatus and setPriority forward
 * the request to the owner when one is set and apply it locally otherwise. Change events are
 * wrapped in task objects and handed to EventDispatcher.execute together with the current listener
 * set.
 */
package accessory;

import train.net.protocol.GenericAddress;
import app.control.InterfaceSlot;
import app.station.listeners.CombinedListener;
import app.railway.control.Address;
import app.railway.control.Configuration2;
import app.railway.control.Direction;
import app.railway.control.ElementId;
import app.railway.control.EventDispatcher;
import app.railway.control.FeedbackOffsets;
import app.railway.control.ImageFile;
import app.railway.control.IndexedTable;
import app.railway.control.ItemFilter;
import app.railway.control.Segment;
import app.railway.control.Side;
import app.railway.control.TrackObjectType;
import app.railway.control.VehicleEvent;
import app.railway.control.VehicleType;
import app.railway.control.Wagon;
import app.railway.control.WagonProperty;
import app.railway.control.WagonType;
import app.railway.control.Gauge;
import app.util.EnumBitSet;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractWagon extends
		CountingVehicleBase<Wagon, WagonProperty, CombinedListener, WagonObserver> implements Wagon {

	/**
	 * Used only to trace decoder step changes at FINER level in isFlagSet.
	 */
	private static final Logger logger = Logger
			.getLogger(AbstractWagon.class
					.getName());
	/**
	 * Shared default, passed to the superclass and stored as DECODER, so a new wagon starts with a
	 * decoder address in place.
	 */
	private static final train.net.protocol.Address defaultDecoder = GenericAddress.DEFAULT_ADDRESS;

	/**
	 * Current direction, kept outside the property store; addStatus swaps it atomically so that
	 * only a real change fires an event.
	 */
	private final AtomicReference<Direction> direction;
	/**
	 * Decoder step, returned by getPriority and written only by isFlagSet, which stores negative
	 * input as 0.
	 */
	private final AtomicInteger decoderStep;

	public AbstractWagon(final String name, final String description,
						final boolean active) {
		super(name, description, WagonProperty.CABIN, defaultDecoder);
		// Each seeded entry gets a non-null default, so its getter has a value before any setter
		// runs. INTERFACE, TRAIN, ID, NAME, DESCRIPTION and COMMENT are not seeded here.
		putRawProperty(WagonProperty.OPTIONS,	PROPERTIES);
		putRawProperty(WagonProperty.DECODER, defaultDecoder);
		putRawProperty(WagonProperty.CONFIGURATION, Configuration2.EMPTY);
		putRawProperty(WagonProperty.ADDRESS, Address.NONE);
		putRawProperty(WagonProperty.TYPE, WagonType.UNKNOWN);
		putRawProperty(WagonProperty.GAUGE, Gauge.N);

		putRawProperty(WagonProperty.CABIN, Side.NONE);

		putRawBoolean(WagonProperty.ACTIVE, active);
		putRawFloat(WagonProperty.LENGTH, AbstractPropertyHolder.zero);
		putRawFloat(WagonProperty.MAX_SPEED, AbstractPropertyHolder.zero);
		putRawProperty(WagonProperty.FUNCTIONS_INFO, IndexedTable.EMPTY);
		putRawProperty(WagonProperty.PERMISSIONS, ItemFilter.empty);
		putRawProperty(WagonProperty.FEEDBACK_OFFSETS,FeedbackOffsets.EMPTY);
		putRawProperty(WagonProperty.IMAGE, ImageFile.EMPTY);

		// A new wagon starts facing FORWARD at decoder step 0.
		this.direction = new AtomicReference<>(Direction.FORWARD);
		this.decoderStep = new AtomicInteger(0);
	}

	@Override
	public final void reset5() {
		// Requests the opposite of the current direction through removeStatus. With no owner it
		// flips at once (FORWARD becomes the reverse); with an owner, the owner is asked to change
		// it.
		removeStatus(getStatus().reverse());
	}

	@Override
	public final Side getSpeed2() {
		return getPropertyAs(WagonProperty.CABIN, Side.class);
	}

	@Override
	public final EnumBitSet<VehicleEvent> getOptions() {
		return getPropertyAs(WagonProperty.OPTIONS,
				EnumBitSet.class);
	}

	@Override
	public final boolean isOn() {
		return getBooleanProperty(WagonProperty.ACTIVE);
	}

	@Override
	public final InterfaceSlot getTarget() {
		return getPropertyAs(WagonProperty.INTERFACE,
				InterfaceSlot.class);
	}

	@Override
	public final void reset3() {
		// Calls firePropertyChanged directly instead of updateProperty, so the stored INTERFACE
		// value is left as it is. Through the override below, the owner's attachTo still receives
		// null.
		firePropertyChanged(WagonProperty.INTERFACE, null);
	}

	@Override
	public final Configuration2 getTarget2() {
		return getPropertyAs(WagonProperty.CONFIGURATION,
				Configuration2.class);
	}

	@Override
	public final IndexedTable getFunctions() {
		return getPropertyAs(WagonProperty.FUNCTIONS_INFO,
				IndexedTable.class);
	}

	@Override
	public final int getPriority() {
		return decoderStep.get();
	}

	@Override
	public final Address getAssignment() {
		return getPropertyAs(WagonProperty.ADDRESS, Address.class);
	}

	@Override
	public final Segment getFunctions2() {
		return getPropertyAs(WagonProperty.TRAIN, Segment.class);
	}

	@Override
	public final boolean isReversed() {
		return getController().isEnabled();
	}

	@Override
	public final WagonType getKind() {
		return getPropertyAs(WagonProperty.TYPE, WagonType.class);
	}

	@Override
	public final void setLength(final float length) {
		updateFloat(WagonProperty.LENGTH, length);
	}

	@Override
	public final void setSpeed(final int first, final int second) {
		// Wraps both ints and the current listener set in a RouteIndexTask for the dispatcher; no
		// property is stored here.
		EventDispatcher.execute(new RouteIndexTask(this, getListenerSet(), first,
				second));
	}

	@Override
	public final void setTarget(final InterfaceSlot slot) {
		updateProperty(WagonProperty.INTERFACE, slot);
	}

	@Override
	public final void setId(final ElementId id) {
		updateProperty(WagonProperty.ID, id);
	}

	@Override
	public final void setAssignment(final Address address) {
		updateProperty(WagonProperty.ADDRESS, address);
	}

	@Override
	public final void setTarget(final Configuration2 configuration) {
		updateProperty(WagonProperty.CONFIGURATION, configuration);
	}

	@Override
	public final void setPosition(final FeedbackOffsets offsets) {
		updateProperty(WagonProperty.FEEDBACK_OFFSETS, offsets);
	}

	@Override
	public final void setSide(final Side cabin) {
		updateProperty(WagonProperty.CABIN, cabin);
	}

	@Override
	protected void firePropertyChanged(final WagonProperty property, final Object value) {
		// Address and interface changes are passed on to the owner first
		if(property == WagonProperty.ADDRESS) {
			final WagonObserver view = this.owner;
			if(view != null) {
				view.attachLayout((Address) value, this);
			}
		} else if(property == WagonProperty.INTERFACE) {
			final WagonObserver view = this.owner;
			if(view != null) {
				view.attachTo((InterfaceSlot) value, this);
			}
		}
		super.firePropertyChanged(property, value);
	}

	@Override
	public final void setDecoder(final train.net.protocol.Address decoder) {
		updateProperty(WagonProperty.DECODER, decoder);
	}

	@Override
	public final void setKind(final WagonType kind) {
		updateProperty(WagonProperty.TYPE, kind);
	}

	@Override
	public final void setFilter(final ItemFilter permissions) {
		updateProperty(WagonProperty.PERMISSIONS, permissions);
	}

	@Override
	public final void setTarget(final ImageFile image) {
		updateProperty(WagonProperty.IMAGE, image);
	}

	@Override
	public final void setFunctions(final IndexedTable functions) {
		updateProperty(WagonProperty.FUNCTIONS_INFO, functions);
	}

	@Override
	public void setFunctionsInfo(final CombinedListener listener) {
		// Unregisters the listener from the inherited listener set; setOwner is the method that
		// registers one.
		super.removeListener(listener);
	}

	@Override
	public final void setGauge(final Gauge gauge) {
		updateProperty(WagonProperty.GAUGE, gauge);
	}

	@Override
	public final void setOptions(final EnumBitSet<VehicleEvent> options) {
		updateProperty(WagonProperty.OPTIONS, options);
	}

	@Override
	public final void setDescription(final String s) {
		updateProperty(WagonProperty.DESCRIPTION, s);
	}

	@Override
	public final void setName(final String s) {
		updateProperty(WagonProperty.NAME, s);
	}

	@Override
	public final void setOn(final boolean on) {
		updateBoolean(WagonProperty.ACTIVE, on);
	}

	@Override
	public final boolean addStatus(final Direction newDirection) {
		// getAndSet swaps and returns the old value in one step. The event carries the previous
		// direction and fires only on a real change. For example, FORWARD to FORWARD returns false
		// and fires nothing.
		final Direction prev = this.direction.getAndSet(newDirection);
		final boolean b = prev != newDirection;
		if (b) {
			fireDirectionChanged(prev);
		}
		return b;
	}

	@Override
	public final void setSpeed(final float maxSpeed) {
		updateFloat(WagonProperty.MAX_SPEED, maxSpeed);
	}

	@Override
	public final void setFlag(final int index, final boolean b) {
		// Without an owner the flag is applied directly, otherwise the owner handles it
		final WagonObserver view = this.owner;
		if (view == null) {
			setFunction(index, b);
		} else {
			// With an owner, the request is forwarded only when it differs from the current bit in
			// getSpeedProfile(). If bit 3 is already true and b is true, nothing happens.
			final boolean _b = this.getSpeedProfile().getBit(index);
			if (_b != b) {
				view.setFlag(this, index, b);
			}
		}
	}

	@Override
	public final void removeStatus(final Direction newDirection) {
		final WagonObserver owner = this.owner;
		// With no owner the direction is set directly through addStatus. Otherwise the owner is
		// asked, but only when newDirection differs from the current direction.
		if (owner == null) {
			addStatus(newDirection);
		} else {
			if (getStatus() != newDirection) {
				owner.setDirectionOf(this, newDirection);
			}
		}
	}

	@Override
	public void setOwner(final CombinedListener listener) {
		// Registers the listener in the inherited listener set, so it receives the tasks
		// dispatched by this class.
		super.addListener(listener);
	}

	@Override
	public final VehicleType getView() {
		return VehicleType.WAGON;
	}

	@Override
	public final void addSegment(final Segment train) {
		updateProperty(WagonProperty.TRAIN, train);
	}

	@Override
	public final Direction getStatus() {
		return this.direction.get();
	}

	@Override
	public final boolean isFlagSet(final int step) {
		// Negative steps are stored as 0
		final int prev = this.decoderStep.getAndSet(step < 0 ?  0 : step);
		// Returns whether the previous value differs from the step passed in. For prev 2 and step
		// 5, it stores 5, returns true, logs "2->5" and fires with 2.
		final boolean b = prev != step;
		if (b) {
			// The level check skips building the log string when FINER is off.
			if(logger.isLoggable(Level.FINER)) {
				logger.finer("Decoder step change: " + getName() + " " + prev + "->" + step);
			}
			// Listeners receive the previous step, not the new one.
			fireDecoderStep(prev);
		}
		return b;
	}

	protected final void fireDirectionChanged(final Direction previous) {
		// Hands an ItemTask2 carrying the previous direction to the dispatcher; addStatus calls
		// this only after an actual change.
		EventDispatcher.execute(new ItemTask2(this, getListenerSet(), previous));
	}

	@Override
	public final float getLength() {
		return getFloatProperty(WagonProperty.LENGTH);
	}

	@Override
	public final ItemFilter getFilter() {
		return getPropertyAs(WagonProperty.PERMISSIONS,
				ItemFilter.class);
	}

	@Override
	public final train.net.protocol.Address getController() {
		return getPropertyAs(WagonProperty.DECODER, train.net.protocol.Address.class);
	}

	@Override
	protected final void self() {
		// Posts a ZoneNotifyTask with the current listener set.
		EventDispatcher.execute(new ZoneNotifyTask(this, getListenerSet()));
	}

	@Override
	public final void setComment(final String s) {
		updateProperty(WagonProperty.COMMENT, s);
	}

	@Override
	public final void setPriority(final int step) {
		final WagonObserver owner = this.owner;
		// Same owner pattern as removeStatus: with no owner the step is stored through isFlagSet,
		// otherwise the owner's setIndex decides.
		if (owner == null) {
			isFlagSet(step);
		} else {
			owner.setIndex(this, step);
		}
	}

	@Override
	public final Gauge getGauge() {
		return getPropertyAs(WagonProperty.GAUGE, Gauge.class);
	}

	@Override
	protected final void notifyFunctionChanged(final int step) {
		// Posts a ZoneUpdateTask carrying the step to the current listener set.
		EventDispatcher.execute(new ZoneUpdateTask(this, getListenerSet(), step));
	}

	@Override
	public final ImageFile getStart() {
		return getPropertyAs(WagonProperty.IMAGE, ImageFile.class);
	}

	protected final void fireDecoderStep(final int step) {
		// Called from isFlagSet with the step value held before the change.
		EventDispatcher.execute(new ZoneIndexTask(this, getListenerSet(), step));
	}

	@Override
	public final float getSpeed3() {
		return getFloatProperty(WagonProperty.MAX_SPEED);
	}

	@Override
	public final TrackObjectType getOwner() {
		return TrackObjectType.WAGON;
	}

	@Override
	public final FeedbackOffsets getEndPosition() {
		return getPropertyAs(WagonProperty.FEEDBACK_OFFSETS, FeedbackOffsets.class);
	}
}
