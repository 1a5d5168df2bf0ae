package app.railway.control;

import app.control.InterfaceSlot;

/**
 * Interface for an input item with a speed source.
 */
public interface ControlItem extends SpeedSource {
	/**
	 * Set a new target.
	 * @param target the target
	 */
	void setTarget(InterfaceSlot target);
	
	/**
	 * @return the current input target
	 */
	InterfaceSlot getTarget();
	
	/**
	 * @return the control type
	 */
	ControlType getControlType();
	/** Resets this item. */
	void reset3();
}
