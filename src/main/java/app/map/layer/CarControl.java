package app.map.layer;

import app.drawing.Bounds;
import app.drawing.Point;
import app.railway.control.Target;
import app.text.TextDirection;
import app.util.Messages;

/**
 * A tile showing a train lane, with a selection tool for it.
 */
public final class CarControl extends SelectableBase<CellKind>
		implements ActionStep, ExtendedItem, SelectableView<CellKind>
{
	private static final String CAR_KEY = Messages.translate("car");

	private static final String WAIT_KEY = Messages.translate("group.state.wait");

	private final SelectionTool pad;

	/**
	 * Create a new car control.
	 *
	 * @param target the text direction
	 */
	public CarControl(TextDirection target)
	{
		pad = new SelectionTool(this, target);
	}

	/**
	 * Return the current lane for this control.
	 *
	 * @return the associated lane, or {@code null} if there is none
	 */
	public final Target getDelegate()
	{
		return pad.onDone();
	}

	@Override
	public void accept(ToolContext tool)
	{
		// The tooltip uses the lane returned by drawCell, not getDelegate.
		Target lane = tool.getSignal(this);
		if (tool.getMode().isEdit())
			tool.markDirection(getBuilder());

		pad.showTooltip(tool, lane, centerX(), centerY());
	}

	/**
	 * The lane holder this tile is linked to, or {@code null}.
	 */
	@Override
	public LaneHolder getTextStyle()
	{
		CellKind value = getValue();
		return value instanceof LaneHolder ? (LaneHolder) value : null;
	}

	@Override
	public void setStyle(Target lane)
	{
		// Calls the base setter directly, so this class's setValue override and its pad update are
		// skipped.
		super.setValue(new LaneHolder(lane));
	}

	@Override
	public final boolean intersects(Bounds clip)
	{
		// Both the tile and the selection tool's area count as hits.
		return super.intersects(clip) || pad.intersects(clip);
	}

	@Override
	public final boolean contains(Point point)
	{
		return super.contains(point) || pad.contains(point);
	}

	@Override
	public boolean setValue(CellKind value)
	{
		Target lane = getDelegate();

		if (super.setValue(value))
		{
			pad.setSelected(lane);
			return true;
		}

		return false;
	}

	/**
	 * Forward accepted input to the selection tool.
	 */
	@Override
	public boolean handleInput(InputState input)
	{
		// Releases are not consumed; a press is consumed even without a lane.
		if (!input.isSelectEvent())
			return false;

		Target lane = getDelegate();
		if (lane != null)
			pad.handleAction(lane, input);

		return true;
	}

	@Override
	public void close()
	{
		// The tool is unsubscribed before the base state is reset.
		pad.unsubscribe();

		super.close();
	}

	@Override
	public final Depth getDepth()
	{
		return Depth.WIDE_INFO;
	}

	/**
	 * Return the lane holder of this control.
	 *
	 * @return the lane holder, or {@code null} if there is none
	 */
	public LaneHolder getLaneHolder()
	{
		CellKind value = getValue();

		// Values of any other CellKind give null.
		return value instanceof LaneHolder ? (LaneHolder) value : null;
	}
}
