package app.railway.control;

/**
 * Interface for components with switchable positions.
 */
public interface Signal2 extends Controller {
	/**
	 * The default signal color.
	 */
	AccessoryState3 DEFAULT_COLOR = AccessoryState3.RED;
	/** Set the local color position. 
	 * @param position the target position
	 */
	void setPosition(LedColor position);
	/** @return the local light type of the signal */
	LightType getStyle();
	/**
	 * Set the drawn color of the signal.
	 * @param color the signal color
	 */
	void setColor(AccessoryState3 color);
	/**
	 * @return the drawn color of the signal.
	 */
	AccessoryState3 getColor();
	/** @return get the local color position */
	LedColor getPosition();
}
