/*
 * Fills its rectangle for a car whose type is an occupancy type, otherwise draws a placeholder,
 * and always draws a frame after. Accepted cars go to the default target group.
 */
package app.map.layer;

import app.railway.control.RollingStock;
import app.railway.control.CarTarget;
import app.text.TextDirection;

public final class RefuelStep extends BaseInfoWidget<CellKind> 
	implements ActionStep {

	public RefuelStep(TextDirection p) {
		super(p);
	}
	
	@Override
	public void accept(ToolContext cb) {
		RollingStock voiture = getDelegate();
		
		if (voiture != null && voiture.getType().isOccupancy()) {
			cb.fillRect((Rect) this);
		} else {
			cb.drawPlaceholder((ActionStep) this);
		}
		
		drawFrame(cb);
	}
	
	@Override
	public void accept(RollingStock voiture) {
		voiture.assignGroup(CarTarget.DEFAULT);
	}
}
