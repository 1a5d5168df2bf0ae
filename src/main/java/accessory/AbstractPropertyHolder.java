/*
 * Base class for layout items that keep named, typed properties in an OrdinalStore and report
 * changes to listeners. The constructor fills four fixed slots (name, description, comment, id),
 * and the matching getters read those same slots back. setProperty checks the value's type, calls
 * the putProperty hook, stores or removes the value, and then fires a change event. updateProperty
 * stores the value directly when no owner is set; otherwise it passes the change to the owner.
 * Services such as the scheduler, hub and directory are reached through the owner and fall back to
 * null or defaults when there is no owner.
 */
package accessory;

import app.railway.control.TrainSpeeds;
import app.railway.control.Scale;
import app.railway.control.Attribute2;
import app.railway.control.ControlOption;
import app.railway.control.ControlOption2;
import app.railway.control.ElementId;
import app.railway.control.EventDispatcher;
import app.railway.control.Hub;
import app.railway.control.ItemMatcher;
import app.railway.control.LayoutController;
import app.railway.control.Operable;
import app.railway.control.Scheduler;
import app.railway.control.Cancelable;
import app.railway.control.NamedProperty;
import app.railway.control.FileStore;
import app.station.listeners.PropertyListener;
import app.flow.path.RouteListener;
import app.util.ImmutableSet;
import app.util.SynchronizedList;
import app.util.Slot;
import app.util.Comparisons;
import app.util.Platform;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Logger;

public abstract class AbstractPropertyHolder<T extends Attribute2<G, L>,
		G extends NamedProperty, L extends PropertyListener<T, G>,
		M extends ItemMatcher<T, G, ?>> implements Attribute2<G, L> {

	private static final Logger logger = Logger.getLogger(AbstractPropertyHolder.class.getName());
	/**
	 * Shared boxed constants, so subclasses can reuse the same instances instead of boxing again.
	 */
	protected final static Float notANumber = Float.valueOf(Float.NaN);
	protected final static Float zero = Float.valueOf(0f);
	/**
	 * Volatile, and each method reads it once into a local, so the null check and the later use
	 * see the same reference.
	 */
	protected volatile M owner;
	private final SynchronizedList<L> listeners = SynchronizedList.empty();
	private final Slot<T> notifier;
	private final OrdinalStore<G> properties;

	protected AbstractPropertyHolder(String name, String description, G terms) {
		// Slot order 0 to 3 must match getName, getDescription, getComment and getId, which read
		// these indexes directly.
		notifier = new Slot<T>(self());
		properties = OrdinalStore.of(terms);
		properties.setSlot(0, name);
		properties.setSlot(1, description);
		properties.setSlot(2, "");
		properties.setSlot(3, ElementId.ZERO);
	}

	@SuppressWarnings("unchecked")
	protected final <D> D getPropertyAs(G selector, Class<D> type) {
		// The cast is unchecked, so a stored value of another type only fails where the caller
		// uses the result.
		return (D) getValue(selector);
	}

	public final LayoutController getOwner2() {
		Operable a = owner;
		return a != null ? a.getRoutes() : null;
	}

	public final String getDescription() {
		return (String) properties.slotAt(1);
	}

	public final M getModel() {
		return owner;
	}

	protected final ImmutableSet<L> getListenerSet() {
		return listeners.snapshot();
	}

	protected final void updateFloat(G property, float value) {
		updateProperty(property, Float.valueOf(value));
	}

	public final boolean hasCapability(ControlOption2 option) {
		Hub system = getOwner3();
		// Returns false when there is no hub, so an item without an owner reports no capabilities;
		// hasPermission follows the same rule.
		return system != null ? system.getRouteClass().contains(option) : false;
	}

	public final boolean hasPermission(ControlOption permission) {
		Hub system = getOwner3();
		return system != null ? system.getMode().contains(permission) : false;
	}

	public final void setValue(G property, float value) {
		setProperty(property, Float.valueOf(value));
	}

	public final void setValue(G property, int value) {
		setProperty(property, Integer.valueOf(value));
	}

	public final void setValue(G property, boolean value) {
		setProperty(property, Boolean.valueOf(value));
	}

	@Override
	public void dispose() {
		// The owner is dropped before listeners are told of the disposal, so any getter they call
		// sees the item with no owner.
		notifier.clear();
		setOwner(null);
		Iterator<L> iterator = getListenerSet().iterator();
		while (iterator.hasNext())
			iterator.next().notifyDisposed(self());

	}

	public final void setOwner(M bl) {
		owner = bl;
	}

	public final ElementId getId() {
		return (ElementId) properties.slotAt(3);
	}

	protected final void putRawFloat(G prop, float value) {
		putRawProperty(prop, Float.valueOf(value));
	}

	protected final void putRawInt(G prop, int value) {
		putRawProperty(prop, Integer.valueOf(value));
	}

	protected final void putRawBoolean(G prop, boolean value) {
		putRawProperty(prop, Boolean.valueOf(value));
	}

	public final Scheduler getScheduler() {
		Operable a = owner;
		return a != null ? a.getHistory() : null;
	}

	public final String getComment() {
		return (String) properties.slotAt(2);
	}

	public void removeListener(L listener) {
		listeners.remove(listener);
	}

	public final Object getValue(G p) {
		return properties.get(p);
	}

	public final boolean isActive2() {
		LayoutController a = getOwner2();
		return a != null ? a.isRunning() : false;
	}

	/**
	 * The route reserver of the layout (claims and frees the items of track routes and lanes),
	 * null without a layout.
	 */
	protected final RouteListener getRouteListener() {
		LayoutController l = getOwner2();
		return l != null ? l.getRoutes2() : null;
	}

	protected final Hub getOwner3() {
		LayoutController l = getOwner2();
		return l != null ? l.getBlockList() : null;
	}

	protected void firePropertyChanged(G property, Object previous) {
		// The event goes through EventDispatcher with the listener set as it is now and the
		// previous value.
		EventDispatcher.execute(new ObjectEventTask(this, getListenerSet(), self(), property, previous));
	}

	public final String getName() {
		return (String) properties.slotAt(0);
	}

	public final int compareTo(Attribute2<G, L> other) {
		// Items are ordered only by name, through CASE_INSENSITIVE_ORDER.
		return CASE_INSENSITIVE_ORDER.compare(getName(), other.getName());
	}

	protected final void putRawProperty(G property, Object value) {
		// Stores the value with no type check, no hook and no event.
		properties.store(property, value);
	}

	private void notifyOwnerChanged(String previous) {
		M ownerModel = owner;
		if (ownerModel != null)
			ownerModel.putItem(previous, self());
	}

	@SuppressWarnings("unchecked")
	private T self() {
		return (T) this;
	}

	protected final void updateProperty(G property, Object value) {
		M ownerModel = owner;
		// With no owner the value is set locally, including events. With an owner, equal values
		// are ignored, and a different value goes to the owner's removeItem rather than being
		// stored here.
		if (ownerModel == null)
			setProperty(property, value);
		else if (!Comparisons.equalObjects(getValue(property), value))
			ownerModel.removeItem(self(), property, value);
	}

	public final boolean getBooleanProperty(G property) {
		Object o = getValue(property);
		// A missing or non-Boolean value reads as false.
		return o instanceof Boolean ? ((Boolean) o).booleanValue() : false;
	}

	public final float getFloatProperty(G property) {
		Object o = getValue(property);
		// A missing or non-Number value reads as 0; getIntProperty truncates, so a stored 2.7f
		// reads as 2.
		return o instanceof Number ? ((Number) o).floatValue() : 0;
	}

	public void addListener(L listener) {
		listeners.add(listener);
	}

	public final Slot<T> getProfile() {
		return notifier;
	}

	public final FileStore getSchedule2() {
		LayoutController a = getOwner2();
		return a != null ? a.getSchedule2() : null;
	}

	@Override
	public String toString() {
		String name = getName();
		String description = getDescription();
		StringBuffer b = new StringBuffer(name.length() + description.length() + 10);
		b.append(name);
		if (description.length() > 0)
			b.append(" / ").append(description);
		return b.toString();
	}

	public final TrainSpeeds getMetadata() {
		Hub system = getOwner3();
		return system != null ? system.getTrainSpeeds() : TrainSpeeds.DEFAULT;
	}

	public final Scale getShape() {
		Hub system = getOwner3();
		return system != null ? system.getScale() : Scale.DEFAULT;
	}

	protected final void updateInt(G prop, int value) {
		updateProperty(prop, Integer.valueOf(value));
	}

	protected final Cancelable schedule(Runnable task, long ms) {
		Scheduler owner = getScheduler();
		if (owner != null) {
			// A positive delay returns a Cancelable from the scheduler. Zero or a negative delay
			// runs the task at once, and the method then falls through to return null.
			if (ms > 0)
				return owner.schedule(task, ms);
			owner.execute(task);
		} else {
			// With no scheduler, a zero delay gets a plain daemon thread and any other delay gets
			// a DelayedRunner; both paths return null, so the task cannot be cancelled.
			Thread t = ms == 0 ? new Thread(task, "Scheduled task") : new DelayedRunner(this, ms, task);
			t.setDaemon(true);
			t.start();
		}
		return null;
	}

	public final File getDirectory() {
		LayoutController l = getOwner2();
		return l != null ? l.getSchedule2().getDirectory() : Platform.getHomeDirectory();
	}

	public final boolean setProperty(G property, Object newVal) {
		Object old;
		// A null value removes the property, and the hook still runs first with null.
		if (newVal == null) {
			putProperty(property, null);
			old = properties.remove(property);
		} else {
			// A value whose class cannot be assigned to the property's value type is logged and
			// rejected, nothing is stored, and no event fires.
			if (!property.getValueType().isAssignableFrom(newVal.getClass())) {
				logger.severe("Cannot put object of type " + newVal.getClass() + " into " + property);
				return false;
			}
			putProperty(property, newVal);
			old = properties.put(property, newVal);
		}
		// No event fires when the new value equals the old one, so setting the same value twice
		// notifies once.
		boolean modified = !Comparisons.equalObjects(newVal, old);
		if (modified) {
			if (property.isName())
				notifyOwnerChanged((String) old);
			firePropertyChanged(property, old);
		}
		return modified;
	}

	/**
	 * Hook run by setProperty just before a value is stored, so getters still give the previous
	 * value; subclasses (Feedback, AbstractLocomotive) tell their owner here.
	 */
	protected void putProperty(G property, Object value) {
	}

	protected final void updateBoolean(G property, boolean value) {
		updateProperty(property, Boolean.valueOf(value));
	}

	public final int getIntProperty(G property) {
		Object o = getValue(property);
		return o instanceof Number ? ((Number) o).intValue() : 0;
	}
}
