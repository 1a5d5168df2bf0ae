package app.map.layer;

public final class GroupItem extends SelectableBase<SymbolLayer> implements Symbol, GenericView<SymbolLayer> {

	@Override
	public void accept(ToolContext g) {
		// The symbol is begun before its frame is drawn in the panel's direction.
		g.beginSymbol((Symbol)this);

		g.drawFrame(getDirection());
	}

}
