package app.map.layer;

import app.map.item.Direction;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;

/**
 * Displays a single bi-state switch.
 */
public final class ItemWriter
		extends TurnoutPanel<CellKind>
		implements ActionStep {
	/**
	 * Creates a new instance.
	 * 
	 * @param direction type of the switch
	 * @param forkCount number passed to the base panel
	 */
	public ItemWriter(final TurnoutType direction, final int forkCount) {
		super(direction, forkCount);
	}

	@Override
	public void accept(final ToolContext visitor) {
		final Direction edge = getBuilder();
		final int index = getIndex2();
		final TurnoutType direction = getDirection();
		// Orientation, index and type are read before prepare() and reused for every draw call
		// below.
		validate();
		visitor.setRect((Rect) this);

		if (getSelectionCount() > 0) {
			visitor.begin();
			visitor.setDirection(edge, index, direction);
		}
		visitor.endItem();

		visitor.setDirection(edge, index, direction);
		visitor.getSignal(getValue());

		// The state is taken from the visitor, and the blade is cleared only for a state that is
		// not none.
		final TurnoutState state = resolveState(visitor);
		
		if (!state.isNone()) {
			visitor.removeDirection(edge, index, direction, state);
		}
		// Drawn last, after branch, label and blade.
		drawStatus(visitor);
	}
}
