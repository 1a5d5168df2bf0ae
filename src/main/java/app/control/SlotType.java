package app.control;

/**
 * Type of device slot.
 *
 */
public interface SlotType {
	/**
	 * Properties of a device slot type.
	 */
	boolean isSwitchable();
	boolean isFeedbackEnabled();
	int getSlotNumber();
}
