/*
 * Lane widget that draws its direction mark before and after setting the lane's signal group and
 * section. On action input it toggles the lane's enabled state.
 */
package app.map.layer;

import app.map.item.Direction;
import app.railway.control.LaneDirection;
import app.railway.control.GroupSide;
import app.railway.control.ItemActions;
import app.railway.control.Target;

public final class LaneStep extends SimplePanel<CellKind> implements ActionStep {

	/**
	 * Any value other than a LaneHolder, including null, gives null.
	 */
	public Target getDelegate() {
		CellKind sh = getValue();
		return sh instanceof LaneHolder ?
				((LaneHolder) sh).getLaneValue() : null;
	}

	@Override
	public void accept(ToolContext cb) {
        Direction   r   = cb.getDirection((Item) this);

		cb.begin();
		cb.commit();
		cb.markDirection(r);

		LaneDirection g;
		GroupSide   side;

		Target lane = cb.getSignal(getValue());
		if (lane == null) {
			// Without a lane, the direction is drawn as a single group on the NEXT side.
			g    = LaneDirection.SINGLE;
			side = GroupSide.NEXT;
		}
		else {
			g = lane.getSignalGroup();
			side = lane.getSection();
		}
		cb.setDirection(r, g, side);

		cb.commit();
		cb.markDirection(r);
	}
	
	@Override
	public boolean handleInput(InputState ds) {
		if (!ds.isAction())
			return false;

		Target lane = getDelegate();
		if (lane == null || lane.getSignalGroup().isEmpty())
			return true;

		ItemActions.toggleEnabled(lane);

		return true;
	}
}
