package app.map.layer;

import app.map.item.Direction;
import app.railway.control.TurnoutType;

public final class SegmentStep extends TurnoutPanel<ShapedItem>
		implements TurnoutAction {

	public SegmentStep(TurnoutType blockType, int n) {
		super(blockType, n);
	}

	@Override
	public void accept(ToolContext cb) {
		Direction r        = getDirection();
		int  qt     = getIndex2();
		TurnoutType typ    = getTurnoutType();
		validate();

		cb.fillRect((Rect) this);
		// The turnout outline is drawn only when selected. Cell, state and markers are always
		// drawn.
		if (getSelectionCount() > 0) {
			cb.drawSelection();
			cb.drawTurnout(r, qt, typ);
		}
		cb.drawCell(getCell());
		cb.drawTurnoutState(r, qt, typ, getTurnoutState(cb));

		drawMarkers(cb);
	}
}
