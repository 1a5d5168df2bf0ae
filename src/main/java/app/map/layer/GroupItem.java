/*
 * Selectable symbol drawn as a plain frame oriented by its builder direction.
 */
package app.map.layer;

public final class GroupItem extends SelectableBase<ShapedItem> implements SelectorItem, GenericView<ShapedItem> {

	@Override
	public void accept(ToolContext g) {
		g.beginSymbol((SelectorItem)this);

		g.drawFrame(getBuilder());
	}

}
