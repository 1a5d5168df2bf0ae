/*
 * Info widget for a rolling-stock item. Nearly all of its work goes to a BlockController built
 * with a text direction. setHelper passes the item to that controller. The controller also widens
 * hit tests, takes select input and draws the label at the widget centre. close detaches the
 * controller before the base class closes. accept clears an item's group by assigning
 * Occupancy.none(), and getDelegate returns whatever the controller's onDone yields.
 */
package app.map.layer;

import app.drawing.Bounds;
import app.drawing.Point;
import app.railway.control.Occupancy;
import app.railway.control.RollingStock;
import app.text.TextDirection;
import app.util.DateFormatter;
import app.util.Messages;

public abstract class BaseInfoWidget<G extends Shaped> extends
		SelectableBase<G> implements CompositeStyle, SelectableView<G> {
	//

	private static final String

	FEEDBACK_STATE = Messages.translate("feedback.state"),
	CAR = Messages.translate("car"),
	INTERFACE_ADDRESS = Messages.translate("interface.address"),
	POLARITY = Messages.translate("polarity")
	;

	private static final DateFormatter TIME_FORMAT = DateFormatter.create("HH:mm:ss SSS");

	/** Attribute sync */
	private final BlockController helper;

	/**
	 * Constructs the helper.
	 *
	 * @param align text direction
	 */
	protected BaseInfoWidget(final TextDirection align) {
		//
		helper = new BlockController(this, align);
	}

	/**
	 * Get our node.
	 *
	 * @return associated or NULL
	 */
	public final RollingStock getDelegate() {
		return helper.onDone();
	}

	@Override
	public void accept(final RollingStock item) {
		//
		item.assignGroup(Occupancy.none());
	}

	/**
	 * A query counts as a hit if it touches either the widget's own shape or the controller's
	 * area.
	 */
	@Override
	public final boolean intersects(final Bounds q) {
		//
		return super.intersects(q) || helper.intersects(q);
	}

	/**
	 * Like intersects, a point inside either the base shape or the controller's area is contained.
	 */
	@Override
	public final boolean contains(final Point p) {
		//
		return super.contains(p) || helper.contains(p);
	}

	/**
	 * Only select events reach the controller, and every select event is reported as handled,
	 * whatever the controller does with it.
	 */
	@Override
	public final boolean handleInput(final InputState state) {
		//
		if (!state.isSelectEvent()) return false;

		helper.handleInput(state);
		//
		return true;
	}

	/**
	 * The label is drawn at scale 1.0, centred on the widget's centre point.
	 */
	protected final void drawFrame(final ToolContext context) {
		//
		helper.drawLabel(context, 1.0, centerX(), centerY());
	}

	/** Select (and update) service */
	public final void setHelper(final RollingStock node) {
		//
		helper.setBlock(node);
	}

	//
	//
	//

	/**
	 * Stop sync tasks, detach
	 */
	@Override
	public void close() {
		//
		helper.detach();
		//
		super.close();
	}

	@Override
	public final Depth getDepth() {
		//
		return Depth.INFO;
	}
}
