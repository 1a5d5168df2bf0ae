/*
 * Turnout segment widget that fills its rectangle and draws the selection and turnout outline only
 * while selected. It then always draws its cell, the turnout state resolved from the tool context,
 * and its status.
 */
package app.map.layer;

import app.map.item.Direction;
import app.railway.control.TurnoutType;

public final class SegmentStep extends TurnoutPanel<ShapedItem>
		implements SelectorItem {

	public SegmentStep(TurnoutType blockType, int n) {
		super(blockType, n);
	}

	@Override
	public void accept(ToolContext cb) {
		Direction r        = getBuilder();
		int  qt     = getIndex2();
		TurnoutType typ    = getDirection();
		validate();

		cb.fillRect((Rect) this);
		if (getSelectionCount() > 0) {
			cb.drawSelection();
			cb.drawTurnout(r, qt, typ);
		}
		cb.drawCell(getValue());
		cb.drawTurnoutState(r, qt, typ, resolveState(cb));

		drawStatus(cb);
	}
}
