package app.map.layer;

/**
 * A tile that only draws its cell.
 */
public final class BlankControl extends SelectableBase<CellKind>
		implements ActionStep, SelectableView<CellKind>
{
	@Override
	public void accept(ToolContext tool)
	{
		// Only the cell is drawn, with no frame or marker.
		tool.getSignal(this);
	}
}
