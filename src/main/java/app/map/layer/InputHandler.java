package app.map.layer;

/**
 *  Item that reacts on user input.
 */
public interface InputHandler extends Item {
	//

	/**
	 * React on user input.
	 *
	 * @param state input like mouse or gesture
	 *
	 * @return whether handled
	 */
	boolean handleInput(InputState state);
}
