/*
 * Pairs an id and a value, both fixed, with a state and a handler that may be replaced. Reads and
 * writes of those two fields are made under the slot's own lock. The two of factories differ only
 * in taking an int or an Integer id.
 */
package app.control;

/*
 * Identified item with a value and a synchronized state and handler.
 */
public final class Slot<T> {
	
	public static final <T> Slot<T> of(int id, T object, ControlState state,
			ControlSource manager) {
		return new Slot<T>(id, object, state, manager);
	}
	
	public static final <T> Slot<T> of(Integer id, T object, ControlState state,
			ControlSource manager) {
		return new Slot<T>(id, object, state, manager);
	}

	private final Integer id;
	private final T value;
	private ControlState state;
	private ControlSource handler;
	
	private Slot(Integer id, T  value, ControlState state, ControlSource handler) {
		this.id = id;
		this.value = value;
		this.state = state;
		this.handler = handler;
	}
	
	public synchronized ControlState getState() { return state; }
	
	public synchronized void setState(ControlState that) { state = that; }

	public synchronized void setHandler(ControlSource that) {
		handler = that;
	}
	
	public synchronized ControlSource getHandler() {
		return handler;
	}
	
	public Integer getId() {
		return id;
	}

	public T getValue() {
		return value;
	}

	/**
	 * Two slots are equal only if the other object's class is exactly Slot and the id, value,
	 * state and handler all match. hashCode uses the id alone, which stays consistent because
	 * equal slots share an id. The state and handler can change, so whether two slots are equal
	 * can change while their hashes stay the same.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		Class<?> type = obj.getClass();
		if (Slot.class == type) {
			Slot other = (Slot) obj;
			if (!getId().equals(other.getId())) {
				return false;
			}
			if (!getValue().equals(other.getValue())) {
				return false;
			}
			if (!getState().equals(other.getState())) {
				return false;
			}
			if (!getHandler().equals(other.getHandler())) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	/**
	 * For example, id 3 and value "A" give "3 : A".
	 */
	@Override
	public String toString() {
		return id + " : " + value;
	}
}
