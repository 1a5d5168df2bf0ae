/*
 * Holds a slot number, a control type and a Slot that may contain the control interface placed
 * there. A null interface is stored as an empty Slot, so the holder itself is never null and
 * getInterface returns null for an empty slot. setInterface replaces the holder under this
 * object's lock and logs a change at FINE level. compareTo orders slots by their interfaces'
 * names.
 */
package app.control;

import app.railway.control.ControlType;
import app.util.Slot;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A numbered slot holding a control interface.
 *
 */
public final class InterfaceSlot implements Comparable<InterfaceSlot> {
	private static Logger logger = Logger.getLogger(InterfaceSlot.class .getName());
	private final int slot;
	private final ControlType type;
	private Slot<ControlInterface> holder;
	public InterfaceSlot(final int slot, final ControlType type) {
		this(slot, type, null);
	}
	public InterfaceSlot(final int slot,
			final ControlType type,
			final ControlInterface sectionInterface) {
		this.slot = slot;
		this.type = type;
		this.holder = holderOf(sectionInterface);
	}
	private String nameOf(final ControlInterface iface) {
		return (iface != null)
				? iface.getName()
				: "<None>";
	}
	private static Slot<ControlInterface> holderOf(final ControlInterface iface) {
		return (iface != null)
				? iface.getProfile()
				: Slot.empty(ControlInterface.class);
	}
	/**
	 * Check if the interface occupying this slot has an id.
	 * 
	 * @return true if interface exists and is of id type, false otherwise.
	 */
	public boolean hasId() {
		ControlInterface iface = getInterface();
		return (iface != null && iface.getType().isEngaged());
	}
	public int getSlot() {
		return slot;
	}
	/**
	 * Ignores slot numbers. An empty slot sorts before an occupied one and two empty slots are
	 * equal. Occupied slots compare by name, so slots holding interfaces named A and B give a
	 * negative result.
	 */
	@Override
	public int compareTo(final InterfaceSlot obj) {
		final ControlInterface iface = getInterface();
		final ControlInterface otherInterface = obj.getInterface();
		if (iface == null) {
			return (otherInterface == null)
					? 0
					: -1;
		}
		if (otherInterface == null) {
			return 1;
		}
		return (iface.getName().compareTo(otherInterface.getName()));
	}
	public void setInterface(final ControlInterface iface) {
		boolean changed;
		ControlInterface previous;
		// Reading the current interface and swapping the holder in one locked block keeps another
		// caller from changing it between the check and the update. Logging happens after the lock
		// is released.
		synchronized (this) {
			previous = getInterface();
			if (previous != iface) {
				holder = holderOf(iface);
				changed = true;
			} else {
				changed = false;
			}
		}
		if (changed && logger.isLoggable(Level.FINE)) {
			logger.fine("Interface in slot " + getSlot() + " changed " + nameOf(previous) + " -> " + nameOf(iface));
		}
	}
	public ControlType getType() {
		return type;
	}
	@Override
	public String toString() {
		final ControlInterface controlInterface = getInterface();
		final StringBuilder buffer = new StringBuilder(getSlot() + " : " + getType());
		if (controlInterface != null) {
			buffer.append(" : ").append(controlInterface.getType().name());
			buffer.append(" : ").append(controlInterface.getName());
		}
		return buffer.toString();
	}
	public synchronized ControlInterface getInterface() {
		return holder.get();
	}
}
