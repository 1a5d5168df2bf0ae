package app.map.item;

public final class DirectionItemLegacy extends TrackBaseItem {

	/**
	 * Creates a new instance.
	 *
	 * @param column The column in which the item is placed.
	 * @param row The row in which the item is placed.
	 * @param sign The numerical label for the item.
	 * @param direction The direction of the item.
	 * @param mode The placeable element of the item.
	 */
	public DirectionItemLegacy(int column, int row, int sign, Direction direction, Placeable mode) {
		super(column, row, sign, direction, mode);
	}

	/** @see MapItem#getItemName() */
	@Override
	public String getItemName() {
		// Same name as DirectionItem, which is built on RoadBaseItem with a LaneElement instead.
		return "direction-item";
	}

}
