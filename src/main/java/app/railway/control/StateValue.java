package app.railway.control;

public interface StateValue extends LayoutMarker {
	/**
	 * Tells if this is the "none" state
	 *
	 * @return true if this is the "none" state
	 */
	boolean isNone();

	/**
	 * Gets the item type for this state
	 *
	 * @return the {@link ItemType} instance
	 */
	public ItemType getType();

	/**
	 * Numeric code of the state. NoState uses -1 and 0.
	 */
	public int getValue();

	/**
	 * Tests if the state matches the other state.
	 *
	 * @param state the {@link StateValue} instance
	 * @return true if this state matches the other state
	 */
	public boolean matches(final StateValue state);

	public boolean isValid();

	/**
	 * Enum implementations such as NoState get this from Enum.name().
	 */
	public String name();
}
