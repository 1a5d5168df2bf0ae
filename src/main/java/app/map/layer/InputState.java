package app.map.layer;

import app.drawing.Point;
import app.railway.control.Block;
import app.railway.control.Edge;
import app.railway.control.Target;

/**
 * User input passed to {@link InputHandler}s.
 */
public class InputState {
	//

	/** Points given at construction */
	private final Point primaryLabel, secondaryLabel;

	/**
	 * Construct with data.
	 *
	 * @param primaryLabel first point
	 * @param secondaryLabel second point
	 */
	public InputState(final Point primaryLabel, final Point secondaryLabel) {
		//
		this.primaryLabel = primaryLabel;
		this.secondaryLabel = secondaryLabel;
	}

	/** Selection click count. */
	public int getCount() {
		// Always throws in this class, so isSingleCount and the handlers calling it need an
		// overriding subclass.
		throw new NullPointerException();
	}

	/**
	 * @param item to act upon
	 *
	 * @return request
	 */
	public boolean wantsMenu(final Edge item) {
		// Always throws here, unlike the Block and Target overloads, which return false.
		throw new NullPointerException();
	}

	/**
	 * @param item to act upon
	 *
	 * @return request
	 */
	public boolean wantsMenu(final Block item) {
		//
		return false;
	}

	/**
	 * @param item to act upon
	 *
	 * @return request
	 */
	public boolean wantsMenu(final Target item) {
		//
		return false;
	}

	/** First point given at construction. */
	public final Point getPrimaryLabel() {
		//
		return primaryLabel;
	}

	/**
	 * Flag queries in this class return false.
	 */
	public boolean isPrimary() {
		//
		return false;
	}

	/** Selection event is available/valid. */
	public boolean isSelectEvent() {
		// Always throws in this class; every handleInput calls this first.
		throw new NullPointerException();
	}

	public boolean isTrigger() {
		//
		return false;
	}

	public boolean isForAll() {
		//
		return false;
	}

	public boolean isAction() {
		//
		throw new NullPointerException();
	}

	/** Pointer moved event is available/valid. */
	public boolean isMoveEvent() {
		//
		throw new NullPointerException();
	}

	public boolean isSecondary() {
		//
		return false;
	}

	public boolean isAlternate() {
		//
		return false;
	}

	/**
	 * Single click on item.
	 *
	 * @return flag
	 */
	public boolean isSingleCount() {
		//
		return isSelectEvent() && getCount() == 1;
	}
}
