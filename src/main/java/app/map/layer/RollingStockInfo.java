/*
 * Info widget for rolling stock that marks its area, then draws its frame.
 */
package app.map.layer;

import app.railway.control.RollingStock;
import app.text.TextDirection;

public final class RollingStockInfo extends BaseInfoWidget<ShapedItem> implements SelectorItem {

	
	public RollingStockInfo(TextDirection dir) {
		super(dir);
	}

	@Override
	public void accept(ToolContext context) {
		RollingStock obj = getDelegate();
		// Multi-bit types are filled; others, and a missing delegate, go to findBlock.
		if (obj != null && obj.getType().isMultiBit())
			context.fillRect(this);
		else
			context.findBlock(this);
		drawFrame(context);
	}



}
