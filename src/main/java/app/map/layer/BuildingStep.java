/*
 * Validates its layout, then draws only its border outline.
 */
package app.map.layer;

public final class BuildingStep extends BaseWidget {

	@Override
	public void accept(ToolContext cb) {
		validate();
		cb.drawBorder((Rect) this);
	}

	@Override
	public Depth getDepth() {
		return Depth.BUILDING;
	}
}
