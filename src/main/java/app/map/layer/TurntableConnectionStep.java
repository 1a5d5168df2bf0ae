/*
 * Map widget for a turntable, drawn and clicked like the transfer table but on a circle. The
 * stored track offset (index, returned by getSize) rotates the mapping between click angles and
 * track numbers. accept draws through the tool context and adds a label once draw has supplied an
 * anchor. handleInput maps a click to a track with computeTargetIndex, switches to the opposite
 * end on primary input, and calls setPosition.
 */
package app.map.layer;

import app.railway.control.TurntableTrack;
import app.railway.control.TurntablePosition;
import app.railway.control.GroupSide;
import app.railway.control.Block;
import app.railway.control.Controller;
import app.railway.control.LayoutProperty;
import app.railway.control.Turntable;
import app.railway.control.routing.TurntableRouting;
import app.text.TextDirection;
import app.util.Messages;

public final class TurntableConnectionStep extends TableLayer<Turntable> 
		implements ShapeProvider {

	private static final String STEP_NAME =
			Messages.translate("turntable.connection.step");

	private CircleShape table;
	private int          index;
	private double       ox;
	private double       oy;
	private double       angle;
	
	public TurntableConnectionStep(TextDirection panel, int trk) {
		super(panel);
		this.index = trk;
		flush();
		onReset2();
	}

	@Override
	protected final void onReset2() {
		table = CircleShape.create(this);
	}

	public TurntableTrack getTurntableState() {
		Turntable delegate = getTurntable();
		return delegate == null ? TurntableTrack.DEFAULT : delegate.getSpec();
	}

	public Turntable getTurntable() {
		return getDelegate();
	}

	/**
	 * Example with count 24 and offset 0: a click straight right gives asin(1) = π/2, which rounds
	 * to 6, so track 6. A click straight down gives asin(0) = 0, flipped to π because y > 0, so
	 * track 12.
	 */
	int computeTargetIndex(
			TurntableTrack plan, app.drawing.Point pos) {
		validate();

		double realW    = getWidth(), realH = getHeight();

		double x        = pos.getX() - centerX(), y = pos.getY() - centerY();
		double w        = Math.min(realW, realH);
		double centre2  = w / 2.0;
		int size        = Math.round((float) w / 21.0f);
		double sizeC2   =  size > 2 ? 3. : 0. ;
		double sizeC3   =  size > 3 ? 21. / 2. : 21. / 4. ;
		double gap      = centre2 - sizeC2 - sizeC3 - 1.;

		double outsideDelta = Math.sqrt(x * x + y * y);
		// Clicks inside the central circle of radius gap return -1.
		if (outsideDelta < gap)
			return -1;

		int count       = plan.getSlotCount();
		double a        = Math.asin(x / outsideDelta);
		// asin alone covers only the upper half; flipping for y > 0 gives a clockwise angle from
		// straight up over the whole circle.
		if (y > 0)
			a = Math.PI - a;

		// Adding 2 * count before the modulo keeps the sum non-negative when the rounded angle is
		// negative, as for clicks left of centre.
		int index       = ((int) Math.round(a * count / (2 * Math.PI)) + count * 2 - this.index) % count;

		double radius   = centre2 - sizeC3;
		// On the deck itself the angle alone selects the track.
		if (outsideDelta < radius + 5.0)
			return index;

		if (table != null) {
			// With 24 slots, only tracks fewer than 3 slots from the angle index are tried.
			int step        = count / 8;
			int tableCount  = table.cellCount();
			int cellCount   = plan.size();
			int count2      = Math.min(tableCount, cellCount);
			int    bestIndex = -1;
			double dd        = Double.MAX_VALUE;
			for (int i = 0; i < count2; i++) {
				int ti = plan.getTrackAt(i);
				if (Math.abs(ti - index) >= step)
					continue;
				Point tp = table.getCell(i);
				// Rebuilds the deck-edge point for track ti with the same clockwise-from-up
				// convention, then measures the click's distance to the line from that point to
				// table cell i.
				double here = ((double) (ti + this.index)) * 2 * Math.PI / (double) count;

				double tx= Math.sin(here) * radius, ty = - Math.cos(here) * radius;

				double dd2 = distanceToLine(tx, ty, tp.getX() * 21., 21. * tp.getY(), x, y);
				if (dd2 < dd) {
					dd = dd2;
					bestIndex = ti;
				}
			}
			if (bestIndex >= 0 && dd < 21. / 2)
				return bestIndex;
		}
		
		return -1;
	}

	@Override
	public void draw(double ax, double ay, double angle) {
		ox = ax;
		oy = ay;
		this.angle = angle;
	}

	@Override
	public void accept(ToolContext cb) {
		Turntable        delegate = getDelegate();
		TurntableTrack   plan;
		TurntablePosition    orders;
		if (cb.getViewMode().isHorizontal()){
			plan   = getTurntableState();
			orders = TurntablePosition.ZERO_CLOCKWISE;
		} else if (delegate == null) {
			plan   = TurntableTrack.DEFAULT;
			orders = TurntablePosition.NONE;
		} else {
			plan   = delegate.getSpec();
			orders = delegate.getState();
		}

		validate();
		Block b = cb.getBlock(getValue());
		GroupSide  pos = b != null ? b.getState().getDirection() : GroupSide.NONE;
		int   count = cb.drawTurntable(this, getBuilder(), pos, plan, orders, this);

		double x = centerX(), y = centerY();
		if (count > 1) {
			double angle;
			// Until draw supplies an anchor, the item is drawn at a fixed 0.25 and no label is
			// drawn.
			if (Double.isNaN(this.angle))
				angle = 0.25;
			else {
				double dx = this.ox - x;
				double dy = this.oy - y;
				cb.setOrigin(dx, dy);
				drawLabel(cb, this.angle,
						ox, oy);
				cb.setOrigin(-dx, -dy);
				angle = this.angle;
			}

			drawItem(cb, b, angle, x, y);
		}
	}

	@Override
	protected void onElementEvent(Controller b, LayoutProperty prop) {
		if (prop == LayoutProperty.TURNTABLE_CONNECTIONS)
			onReset2();
		else
			super.onElementEvent(b, prop);
	}

	public void setTurntable(Turntable delegate) {
		setAccessory(delegate);
	}

	@Override
	public final boolean handleInput(InputState ds) {
		if (!ds.isAction())
			return false;
		if (dispatchInput(ds))
			return true;
		Turntable item = getTurntable();
		if (item != null) {
			boolean primary = ds.isPrimary();
			if (primary && ds.isDoubleClick()) {
				item.reset();
			} else if (!item.getReservation().isLocked()) {
				int selectedIndex = computeTargetIndex(item.getSpec(),
						ds.getPrimaryLabel());
				if (selectedIndex >= 0) {
					if (primary) {
						// A primary click selects the opposite end of the chosen track.
						selectedIndex = TurntableRouting.oppositeIndex(
								item.getSpec(), selectedIndex);
					}
				} else {
					// A missed primary click reuses the current state index; a missed secondary
					// click changes nothing.
					if (primary)
						selectedIndex = TurntableRouting.getStateIndex(item);
					else
						return true;
				}

				item.setPosition(selectedIndex);
			}
		}
		return true;
	}

	@Override
	public TurntablePosition getColor() {
		Turntable blc = getTurntable();
		return blc == null ? TurntablePosition.NONE : blc.getState();
	}

	@Override
	public void flush() {
		ox = 0; oy = 0;
		angle = Double.NaN;
	}

	@Override
	public CircleShape getShape() {
		return table;
	}
	
	@Override
	public int getSize() {
		return index;
	}
}
