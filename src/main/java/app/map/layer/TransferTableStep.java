/*
 * Map widget for a transfer table controller. The constructor clears the label anchor and builds a
 * ConnectionTable, which is rebuilt when the controller reports a connection change. accept
 * chooses plan and state by view mode and controller, then draws through the tool context. It adds
 * the label and item only when that draw reports more than one entry. handleInput resets on a
 * primary double click. Otherwise, unless the reservation is locked, it turns a click into a
 * connection step with computeTargetIndex and passes that step to setTimeout.
 */
package app.map.layer;

import app.map.item.Direction;
import app.railway.control.AccessoryController;
import app.railway.control.Block;
import app.railway.control.Connection;
import app.railway.control.Controller;
import app.railway.control.GroupSide;
import app.railway.control.LayoutProperty;
import app.railway.control.PortTable;
import app.railway.control.TransferEntry;
import app.text.TextDirection;
import app.util.Messages;

import java.util.List;

public final class TransferTableStep extends TableLayer<AccessoryController>
		implements ConnectionStepSource {

	private static final String STEP_NAME =
			Messages.translate("transfer.table.connection.step");

	private ConnectionTable        table;
	private double           ox;
	private double           oy;
	private double           angle;

	public TransferTableStep(TextDirection panel) {
		super(panel);
		// flush must run before the first accept, because it sets the NaN angle that suppresses
		// the label until draw supplies an anchor.
		flush();
		onReset2();
	}

	@Override
	protected final void onReset2() {
		table = ConnectionTable.create(this);
	}

	public PortTable getRouteState() {
		AccessoryController delegate = getLane();
		return delegate == null ? PortTable.DEFAULT : delegate.getTarget3();
	}

	public AccessoryController getLane() {
		return getDelegate();
	}

	/**
	 * Turns a click into a connection step, or -1. Worked example, NORTH, 210 by 105: sizeReal is
	 * 5, so sizeC2 is 3 and cellRadius is 10.5; centre is 105, inner 94.5, gap 91.5. px 20 gives
	 * |offset| 85, which is below gap, so the result is -1. px 10 gives 95 and side PREV; with
	 * capacity 5, spread is 21 and lower is 94.5, so py 52.5 gives diff 2 and index 2. Since 95
	 * exceeds inner, the snap search follows.
	 */
	int computeTargetIndex(PortTable plan, app.drawing.Point pos) {
		validate();
		Direction direction = getBuilder();
		int sizeReal       = Math.round(Math.min(getWidth(), getHeight()) / 21.0f);
		double sizeC2      = sizeReal > 2 ? 3.0 : 0. ;
		double cellRadius  = sizeReal > 3 ? 21.0 / 2. : 21.0 / 4.;
		// East- and west-facing tables swap the roles of width and height.
		int w = getWidth(), h = getHeight();
		boolean oriented =
				direction == Direction.WEST || direction == Direction.EAST;
		int along     = oriented ? h : w;
		int across    = oriented ? w : h;
		double px     = pos.getX() - getLeft();
		double py     = pos.getY() - getTop();
		double centre = along / 2.0;

		int sizeRaw        = Math.round(across / 21.0f);
		double inner       = centre - cellRadius;
		double gap         = inner - sizeC2;

		double offset       = oriented ? py - centre : px - centre;
		double outsideDelta = Math.abs(offset);
		if (outsideDelta < gap)
			return -1;

		double along2     = oriented ? px : py;
		int capacity      = plan.capacity();
		double lower      = across - (21./2);
		// Spread is the distance between adjacent plan steps along the deck: the sizeRaw cells
		// divided over capacity - 1 gaps.
		double spread     = ((sizeRaw - 1.0) / (capacity - 1.0)) * 21.0;
		double diff       = -1;
		GroupSide side    = GroupSide.NONE;

		switch (direction) {
		case EAST:
			side = offset < 0 ? GroupSide.PREV : GroupSide.NEXT;
		    diff = (along2 -  (21./2)) / spread;
			break;
		case WEST:
			side = offset > 0 ? GroupSide.PREV : GroupSide.NEXT;
		    diff = (lower - along2) / spread;
			break;
		case NORTH:
			side = offset < 0 ? GroupSide.PREV : GroupSide.NEXT;
		    diff = (lower - along2) / spread;
			break;
		case SOUTH:
			side = offset > 0 ? GroupSide.PREV : GroupSide.NEXT;
		    diff = (along2 -  (21./2)) / spread;
			break;
		// Any other direction leaves diff at -1 and side at NONE, so the index is -1.
		default:
		}

		int index = (int) Math.round(diff);
		if (outsideDelta <= inner || table == null)
			return index;
		// Beyond the deck edge, snap to the nearest connection point on that side.
		List<Connection> conns = plan.listFor(side);
		int tableCount         = table.getCount(side);
		int listCount          = conns.size();
		int count              = Math.min(tableCount, listCount);
		double tx              = px - (w / 2);
		double ty              = py - (h / 2);

		int bestStep  = -1;
		double bestDd = Double.MAX_VALUE;
		// Table point i pairs with connection i because ConnectionTable.scaleSteps keeps list
		// order. Only steps within 2 of the rough index are candidates.
		for (int i = 0; i < count; i++) {
			Connection conn = conns.get(i);
			if (Math.abs(conn.getStep() - index) >= 3)
				continue;
			Point tp = table.getPoint(side, i);
			double dd = distance(tp.getX() * 21.0, tp.getY() * 21.0, tx, ty);
			if (dd < bestDd) {
				bestDd  = dd;
				bestStep = conn.getStep();
			}
		}
		// A nearest point 21 or more away counts as no hit.
		int detented = bestStep < 0 || bestDd >= 21 ? -1 : bestStep;
		return detented;
	}

	@Override
	public void draw(double ax, double ay, double angle) {
		ox = ax;
		oy = ay;
		this.angle = angle;
	}

	@Override
	public void accept(ToolContext cb) {
		AccessoryController job = getLane();

		PortTable            plan;
		TransferEntry    orders;
		if (cb.getViewMode().isHorizontal()) {
			plan   = getRouteState();
			orders = TransferEntry.NONE_INACTIVE;
		} else if (job == null) {
			plan   = PortTable.DEFAULT;
			orders = TransferEntry.NONE;
		} else {
			plan   = job.getTarget3();
			orders = job.getState();
		}

		validate();
		Block b = cb.getBlock(getValue());
		GroupSide  pos = b != null ? b.getState().getDirection() : GroupSide.NONE;
		int    count = cb.drawTurnout(
				this, pos, plan, orders, this);

		double x = centerX(), y = centerY();
		// setOrigin shifts the origin to the label anchor, and the negated call restores it before
		// drawItem.
		if (count > 1) {
			if (!Double.isNaN(angle)) {
				double dx = this.ox - x;
				double dy = this.oy - y;
				cb.setOrigin(dx, dy);
				drawLabel(cb, angle,
						ox, oy);
				cb.setOrigin(-dx, -dy);
			}

			drawItem(cb, b, angle, x, y);
		}
	}

	@Override
	protected void onElementEvent(Controller b, LayoutProperty prop) {
		if (prop == LayoutProperty.TRANSFER_TABLE_CONNECTIONS)
			onReset2();
		else
			super.onElementEvent(b, prop);
	}

	public void setLane(AccessoryController c) {
		setAccessory(c);
	}

	@Override
	public boolean handleInput(InputState ds) {
		if (!ds.isAction())
			return false;
		if (dispatchInput(ds))
			return true;

		AccessoryController job = getLane();
		if (job != null) {
			if (ds.isPrimary() && ds.isDoubleClick())
				job.reset();
			else if (!job.getReservation().isLocked()) {
				int index = computeTargetIndex(
						job.getTarget3(), ds.getPrimaryLabel());
				if (index >= 0)
					job.setTimeout(index);
			}
		}
		// Any action input not taken by dispatchInput is consumed, even with no controller or a
		// miss.
		return true;
	}

	@Override
	public TransferEntry getState() {
		Controller b = getLane();
		return b == null ? TransferEntry.NONE : (TransferEntry) b.getState();
	}

	@Override
	public void flush() {
		ox = 0; oy = 0;
		angle = Double.NaN;
	}

	@Override
	public ConnectionTable getTable() {
		return table;
	}
}
