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

	/** Shift key held. */
	public boolean isShiftDown() {
		return false;
	}

	/** Control key held. */
	public boolean isControlDown() {
		return false;
	}

	/** Meta key held. */
	public boolean isMetaDown() {
		return false;
	}

	public boolean isMiddleButton() {
		return false;
	}

	/** Any modifier key held. */
	public boolean isModified() {
		return isShiftDown() || isControlDown() || isAlternate() || isMetaDown();
	}

	/** Adds to the selection instead of replacing it. */
	public boolean isAdditive() {
		return false;
	}

	public boolean isToggle() {
		return false;
	}

	/** The same item was selected again. */
	public boolean isRepeat() {
		return false;
	}

	public boolean isForced() {
		return false;
	}

	public boolean isLongPress() {
		return false;
	}

	public boolean isRelease() {
		return false;
	}

	/**
	 * Double click on item.
	 *
	 * @return flag
	 */
	public boolean isDoubleClick() {
		return isSelectEvent() && getCount() == 2;
	}
}
