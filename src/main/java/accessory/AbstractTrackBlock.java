package accessory;

import app.railway.control.ControlState;
import app.railway.control.ElementId;
import app.railway.control.IntersectionLanes;
import app.railway.control.IntersectionState;
import app.railway.control.IntersectionStatus;
import app.railway.control.ItemKind;
import app.railway.control.SignalFactory;
import app.railway.control.SignalProperty;
import app.railway.control.TrackObjectType;
import app.station.listeners.SignalAspectListener;
import app.util.EnumBitSet;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base for intersection controls that hold a state and a set of properties.
 */
public abstract class AbstractTrackBlock extends AbstractPropertyHolder<ControlState, SignalProperty, SignalAspectListener, SignalListener2> implements ControlState  {
	
	/** The current state */
	private final AtomicReference<IntersectionState> state = new AtomicReference<>(IntersectionState.UNKNOWN);

	/**
	 * With name
	 * @param nameToUse the name
	 * @param description the description
	 * @param type the type
	 */
	public AbstractTrackBlock(String nameToUse, String description, ItemKind type) {
		// Defaults are written with the raw setters, unlike the update* calls the public setters
		// use.
		super(nameToUse, description, SignalProperty.TRANSITION_TIME);
		putRawProperty(SignalProperty.OPTIONS, ControlState.TYPE_TOKEN);
		putRawProperty(SignalProperty.TYPE, type);
		putRawProperty(SignalProperty.LANES, IntersectionLanes.EMPTY);
		// Default transition time is 2000 milliseconds, that is two seconds.
		putRawInt(SignalProperty.TRANSITION_TIME, 2000);
	}

	@Override
	public final int getTransitionTime() {
		return getIntProperty(SignalProperty.TRANSITION_TIME);
	}
	
	/**
	 * Retrieves the options property.
	 * @return the function set
	 */
	@Override
	public final EnumBitSet<IntersectionStatus> getOptions() {
		// Unchecked cast: the property is expected to hold an EnumBitSet of IntersectionStatus.
		return getPropertyAs(SignalProperty.OPTIONS, EnumBitSet.class);
	}
	
	@Override
	public final void setId(ElementId id) {
		this.updateProperty(SignalProperty.ID, id);
	}

	@Override
	public final void setLayout(IntersectionLanes lanes) {
		updateProperty(SignalProperty.LANES, lanes);
	}
		
	@Override
	public final void setOptions(EnumBitSet<IntersectionStatus> options) {
		updateProperty(SignalProperty.OPTIONS, options);
	}

	/**
	 * Sets the description.
	 * @param s the description string
	 */
	@Override
	public final void setDescription(String s) {
		updateProperty(SignalProperty.DESCRIPTION, s);
	}

	@Override
	public final void setName(String name) {
		updateProperty(SignalProperty.NAME, name);
	}
	
	/**
	 * Writes to the field an updated value. If the change occurred, calls onStateChanged
	 * and sends an update to listeners.
	 * @param newState the new state
	 * @return true if state changed
	 */
	@Override
	public boolean trySetState(IntersectionState newState) {
		// getAndSet reads and writes in one atomic step. If two callers set the same new state,
		// only one sees a change, so the hook and listeners fire once per transition.
		IntersectionState was = state.getAndSet(newState);
		boolean same = was == newState;
		if (!same) {
			// The hook runs before listeners are told, so an override can prepare state that
			// stateChanged readers will see.
			onStateChanged(newState);
			self();
		}
		return !same;
	}
	
	@Override
	public final void setState(IntersectionState newState) {
		// With an owner, the change is delegated to it and skipped when the state already matches.
		// Without an owner, it is applied directly.
		SignalFactory sig = owner;
		if (sig == null) {
			trySetState(newState);
		} else if (getState() != newState) {
			sig.setState(this, newState);
		}
	}

	/**
	 * Hook called after the state has changed.
	 * @param newState the new state
	 */
	protected void onStateChanged(IntersectionState newState) {
	}
	
	@Override
	public final IntersectionState getState() {
		return state.get();
	}

	@Override
	public final ItemKind getType() {
		return getPropertyAs(SignalProperty.TYPE, ItemKind.class);
	}

	/**
	 * Sends this object to listeners.
	 */
	protected final void self() {
		for (SignalAspectListener listener: getListenerSet()) {
			listener.onAdded(this);
		}
	}
	
	@Override
	public final void setTransitionTime(int millis) {
		updateInt(SignalProperty.TRANSITION_TIME, millis);
	}

	@Override
	public final void setComment(String s) {
		super.updateProperty(SignalProperty.COMMENT, s);
	}
	
	@Override
	public String toString() {
		String niz = getName();
		String desc = getDescription();
		// The extra 10 characters leave room for the " / " separator; the capacity is only a
		// sizing hint.
		StringBuffer sb = new StringBuffer(niz.length()+10+desc.length());
		sb.append(niz);
		// The separator appears only with a non-empty description. For example, name "A1" with
		// description "" gives "A1".
		if (desc.length() > 0) {
			sb.append(" / ");
			sb.append(desc);
		}
		return sb.toString();
	}
	
	/**
	 * @return INTERSECTION, always
	 */
	@Override
	public final TrackObjectType getOwner() {
		return TrackObjectType.INTERSECTION;
	}

	@Override
	public final IntersectionLanes getLayout() {
		return getPropertyAs(SignalProperty.LANES, IntersectionLanes.class);
	}

}
