package app.map.layer;

import app.railway.control.Signal;

/**
 * A tile showing a signal.
 */
public final class LockControl extends AbstractSignalWidget<CellKind>
		implements ActionStep, SelectableView<CellKind>
{
	/**
	 * Create a new control with the given signal.
	 *
	 * @param signal the wrapped signal
	 */
	public LockControl(Signal signal)
	{
		super(signal);
	}

	@Override
	public void accept(ToolContext tool)
	{
		tool.getSignal(this);
		// The frame is drawn after the cell so it sits on top.
		drawFrame(tool);
	}
}
