package app.map.item;

public final class DirectionItem extends RoadBaseItem {

	/**
	 * Creates a new instance.
	 *
	 * @param column The column in which the item is placed.
	 * @param row The row in which the item is placed.
	 * @param sign The numerical label for the item.
	 * @param direction The direction of the item.
	 * @param mode The lane element of the item.
	 */
	public DirectionItem(int column, int row, int sign, Direction direction, LaneElement mode) {
		super(column, row, sign, direction, mode);
	}

	/** @see MapItem#getItemName() */
	@Override
	public String getItemName() {
		// DirectionItemLegacy returns the same name, so both kinds are written and identified
		// alike.
		return "direction-item";
	}

}
