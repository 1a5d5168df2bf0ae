/*
 * Fills its rectangle and adds a selection pass when selected, then draws its value's signal.
 * Every commit is followed by a link from the delegate's opposite direction to the builder
 * direction.
 */
package app.map.layer;

import app.map.item.Direction;

public final class ElevatorStep extends LayoutPanel<CellKind> implements ActionStep {

	public ElevatorStep(Direction r) {
		super(r);
	}

	@Override
	public void accept(ToolContext cb) {
		Direction south = getDelegate().getOpposite();
		Direction r     = getBuilder();

		cb.fillRect((Rect) this);
		if (getSelectionCount() > 0) {
			cb.drawSelection();
			cb.commit();
			cb.link(south, r);
		}

		cb.begin();
		cb.commit();
		cb.link(south, r);
		cb.getSignal(getValue());
		cb.commit();
		cb.link(south, r);
	}
}
