/*
 * Keeps one current frame plus the latest frame per slot, and hands them out in turn. put routes
 * each frame by its type, and next alternates between the current frame and a round-robin scan of
 * the slots.
 */
package app.control;

import app.control.Frame;

public class MessageBuffer<M extends Frame> {
	
	protected final M[] slots;
	private final int id;
	
	private long lastUpdate;
	private M current;
	private boolean returnCurrent;
	
	private int cursor = 0;
	
	public MessageBuffer(int id, M[] slots) {
		this.id = id;
		this.slots = slots;
	}
	
	public final int getId() {
		return id;
	}
	
	protected final M getSlot(int slotNumber) {
		return slots[slotNumber];
	}
	
	protected final void setSlot(int slotNumber, M slot) {
		this.slots[slotNumber] = slot;
	}
	
	public void put(M message) {
		SlotType type = message.getType();
		if (type.isSwitchable()) {
			// The hook runs before current is replaced, so it can still compare the new frame with
			// the previous current.
			onStopped(message);
			this.current = message;
		}
		else {
			int n = type.getSlotNumber();
			// A negative slot number keeps the frame nowhere, though lastUpdate is still refreshed
			// below.
			if (n >= 0) {
				slots[n] = message;
			}
		}
		this.lastUpdate = System.currentTimeMillis();
	}
	
	protected final int slotCount() {
		return slots.length;
	}
	
	protected void onStopped(M message) {
	}
	
	public final long getLastUpdate() {
		return lastUpdate;
	}
	
	/**
	 * Odd calls return current, which may be null. Even calls scan the slots from cursor, wrapping
	 * around, and return null if every slot is empty. With three slots, cursor 2 and only slot 0
	 * filled, the scan checks slot 2, then slot 0, returns slot 0 and moves cursor to 1.
	 */
	public final M next() {
		if (!returnCurrent) {
			returnCurrent = true;
			return current;
		}
		returnCurrent = false;
		int i = cursor;
		M message;
		for (;;) {
			message = getSlot(i);
			if (message != null) {
				break;
			}
			i = (i + 1) % slotCount();
			if (i == cursor) {
				return null;
			}
		}
		cursor = (i +  1) % slotCount();
		return message;
	}
	
}
