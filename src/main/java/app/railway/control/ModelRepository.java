/*
 * Contract for the model store of rolling stock elements, extending Controller2 with route
 * listeners. It creates blocks, ports and accessories, exposes the feedback registry, looks up a
 * block by its decoder host, and changes an element's state, occupancy and enabled flag.
 */
package app.railway.control;

import accessory.FeedbackManager;
import app.control.ControlInterface;
import app.station.listeners.RouteListener;

public interface ModelRepository extends Controller2<RollingStock, RouteListener> {
	ChildList createBlock(ControlInterface internal, int firstLine, int position, int count);

	RollingStock createAccessory(String name, String label, FeedbackType type);

	ChildList createPort(ControlInterface internal, int firstLine, boolean smooth);

	FeedbackSummary getRegistry();

	void setState(RollingStock it, TimedValue entry);

	void setStateForced(RollingStock it, TimedValue entry, boolean force);

	void update(RollingStock it, Occupancy state);

	FeedbackManager findBlock(ControlInterface decoderHost);

	/**
	 * Mark the accessory element as enabled or disabled.
	 * 
	 * @param it
	 *            - the element.
	 * @param enabled
	 *            - the enabled state.
	 */
	void setEnabled(RollingStock it, boolean enabled);

	void applyState(RollingStock it, TimedValue entry);
}
