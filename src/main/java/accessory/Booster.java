/*
 * Abstract booster entity that keeps its configuration (address, type, limits, options, interface,
 * relay, feedback, name, description, comment) as properties and its live status and power reading
 * in atomic references. setStatus and setReading hand a new value to the owner BoosterListener
 * when one is set; otherwise they apply it directly through hasStatus or acceptsReading. Those two
 * methods swap the atomic value and queue a notifier on EventDispatcher only when the value
 * actually differs. Address and interface changes are reported to the owner before the generic
 * property listeners fire.
 */
package accessory;

import app.railway.control.AccessoryProperty;
import app.railway.control.Address;
import app.railway.control.Block2;
import app.railway.control.BoosterLimits;
import app.railway.control.BoosterStatus;
import app.railway.control.BoosterType;
import app.railway.control.BoosterType2;
import app.railway.control.ControlType;
import app.railway.control.ElementId;
import app.railway.control.EventDispatcher;
import app.railway.control.PowerReading;
import app.railway.control.RollingStock;
import app.railway.control.TaskHolder;
import app.railway.control.TrackObjectType;
import app.control.InterfaceSlot;
import app.station.listeners.StationListener;
import app.util.EnumBitSet;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Booster entity implementation.
 */
public abstract class Booster extends
		AbstractTrackedEntity<Block2, AccessoryProperty, StationListener<Block2, AccessoryProperty>, BoosterListener>
		implements Block2 {

	/**
	 * Atomic, so getAndSet returns the previous state for the change test without a lock.
	 */
	private final AtomicReference<BoosterStatus> stateRef;
	private final AtomicReference<PowerReading> modeRef;

	public Booster(String name, String description) {
		super(name, description, AccessoryProperty.LIMITS);
		// Options, address, type and limits get defaults here; interface, relay, feedback and id
		// are not seeded, so their getters can yield no value until set.
		putRawProperty(AccessoryProperty.OPTIONS, Block2.SOURCE_TYPE);
		putRawProperty(AccessoryProperty.ADDRESS, Address.NONE);
		putRawProperty(AccessoryProperty.TYPE, BoosterType2.OTHER);
		putRawProperty(AccessoryProperty.LIMITS, BoosterLimits.EMPTY);
		stateRef = new AtomicReference<BoosterStatus>(BoosterStatus.UNKNOWN);
		modeRef = new AtomicReference<PowerReading>(PowerReading.EMPTY);
	}

	@Override
	public Address getAssignment() {
		return getPropertyAs(AccessoryProperty.ADDRESS, Address.class);
	}

	@Override
	public final TaskHolder getTask() {
		return getPropertyAs(AccessoryProperty.RELAY, TaskHolder.class);
	}

	@Override
	public final InterfaceSlot getTarget() {
		return getPropertyAs(AccessoryProperty.INTERFACE, InterfaceSlot.class);
	}

	@Override
	public final ControlType getControlType() {
		return ControlType.BOOSTERS;
	}

	@Override
	public final void setTarget(InterfaceSlot intf) {
		updateProperty(AccessoryProperty.INTERFACE, intf);
	}

	@Override
	public final void setId(ElementId id) {
		updateProperty(AccessoryProperty.ID, id);
	}

	@Override
	public final void setAssignment(Address address) {
		updateProperty(AccessoryProperty.ADDRESS, address);
	}

	@Override
	public final void setTask(TaskHolder relay) {
		updateProperty(AccessoryProperty.RELAY, relay);
	}

	@Override
	public final void setLimits(BoosterLimits limits) {
		updateProperty(AccessoryProperty.LIMITS, limits);
	}

	@Override
	public final void setOptions(EnumBitSet<BoosterType> flags) {
		updateProperty(AccessoryProperty.OPTIONS, flags);
	}

	@Override
	public final EnumBitSet<BoosterType> getOptions() {
		return getPropertyAs(AccessoryProperty.OPTIONS, EnumBitSet.class);
	}

	@Override
	public final void setComment(String text) {
		updateProperty(AccessoryProperty.COMMENT, text);
	}

	@Override
	public final void setName(String text) {
		updateProperty(AccessoryProperty.NAME, text);
	}

	@Override
	public final void setDescription(String text) {
		updateProperty(AccessoryProperty.DESCRIPTION, text);
	}

	/**
	 * The booster registry this booster reports to (null: none).
	 */
	@Override
	public final void addListener(BoosterListener manager) {
		// The listener is stored as this booster's owner, which the status, reading and address
		// paths below consult.
		setOwner(manager);
	}

	@Override
	public final void setType(BoosterType2 type) {
		updateProperty(AccessoryProperty.TYPE, type);
	}

	@Override
	public final void setRollingStock(RollingStock item) {
		updateProperty(AccessoryProperty.FEEDBACK, item);
	}

	@Override
	protected void firePropertyChanged(AccessoryProperty property, Object value) {
		// The owner hears of the change before super notifies property listeners; the cast relies
		// on the value stored for ADDRESS being an Address, and likewise for INTERFACE.
		if (property == AccessoryProperty.ADDRESS) {
			BoosterListener owner = this.owner;
			if (owner != null)
				owner.onAddressChanged((Address) value, this);

		} else if (property == AccessoryProperty.INTERFACE) {
			BoosterListener owner = this.owner;
			if (owner != null)
				owner.onInterfaceChanged((InterfaceSlot) value, this);
		}
		super.firePropertyChanged(property, value);
	}

	@Override
	public final TrackObjectType getOwner() {
		return TrackObjectType.BOOSTER;
	}

	@Override
	public final void setReading(PowerReading mode) {
		// With an owner, the local reading is left unchanged here and the owner is told only when
		// the mode differs from the current one. Without an owner, acceptsReading stores the mode
		// and fires if it changed.
		BoosterListener owner = this.owner;
		if (owner == null)
			acceptsReading(mode);
		else if (!getReading().equals(mode))
			owner.onModeChanged(this, mode);
	}

	protected final void fireModeChanged(PowerReading oldMode) {
		// The notifier gets the booster and the current listener set; the old mode is not passed
		// on.
		EventDispatcher.execute(new DecouplerListener(this, getListenerSet()));
	}

	@Override
	public boolean hasStatus(BoosterStatus newState) {
		// Example: UNKNOWN to ON fires once, and a second ON returns false without an event;
		// concurrent callers with the same value see the change only once. A null newState throws
		// from equals.
		BoosterStatus oldState = stateRef.getAndSet(newState);
		boolean changed = !newState.equals(oldState);
		if (changed)
			fireStateChanged(oldState);
		return changed;
	}

	@Override
	public final boolean acceptsReading(PowerReading newMode) {
		// Same swap-then-compare rule as hasStatus, applied to the power reading.
		PowerReading oldMode = modeRef.getAndSet(newMode);
		boolean changed = !newMode.equals(oldMode);
		if (changed)
			fireModeChanged(oldMode);
		return changed;
	}

	@Override
	public final void setStatus(BoosterStatus value) {
		// Mirrors setReading: the owner decides, and the stored state changes only when hasStatus
		// is eventually called.
		BoosterListener owner = this.owner;
		if (owner == null)
			hasStatus(value);
		else if (getStatus() != value)
			owner.onStateChanged(this, value);
	}

	@Override
	public final BoosterType2 getType() {
		return getPropertyAs(AccessoryProperty.TYPE, BoosterType2.class);
	}

	protected final void fireStateChanged(BoosterStatus oldState) {
		EventDispatcher.execute(new OccupancyNotifier(this, getListenerSet()));
	}

	@Override
	public final BoosterStatus getStatus() {
		return stateRef.get();
	}

	/** Null once the booster is removed: dispose clears the owner before listeners hear of it. */
	@Override
	public final Block2 getBlock() {
		return getModel() != null ? this : null;
	}

	@Override
	public final PowerReading getReading() {
		return modeRef.get();
	}

	@Override
	public final BoosterLimits getLimits() {
		return getPropertyAs(AccessoryProperty.LIMITS, BoosterLimits.class);
	}

	@Override
	public final RollingStock getRollingStock() {
		return getPropertyAs(AccessoryProperty.FEEDBACK, RollingStock.class);
	}

	@Override
	public final void reset3() {
		// Clears the interface through setProperty rather than updateProperty.
		setProperty(AccessoryProperty.INTERFACE, null);
	}

}
