package app.map.layer;

/**
 * A tile that draws its outline and an empty text block.
 */
public final class RoutingControl extends TargetLayer<CellKind> implements ActionStep
{
	@Override
	public void accept(ToolContext tool)
	{
		tool.drawOutline(this);
		// The block holds a single empty line.
		tool.begin();
		tool.commit();
		tool.endItem();
	}
}
