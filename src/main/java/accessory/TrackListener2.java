package accessory;

import app.flow.path.RouteMessage;
import app.railway.control.Block;
import app.railway.control.BlockChangeType;
import app.railway.control.BlockReservation;
import app.railway.control.ControlMode;
import app.railway.control.Direction;
import app.railway.control.ElementBuilder;
import app.railway.control.ItemMatcher;
import app.railway.control.PropertyKey2;
import app.railway.control.Segment;
import app.station.listeners.SegmentListener;

/**
 * SEGMENT CALLBACKS. EVERY METHOD EXCEPT onEnabledChanged NAMES THE SEGMENT THAT CHANGED ...
 */
public interface TrackListener2 extends ElementBuilder,
								   		ItemMatcher<Segment, PropertyKey2, SegmentListener> {
	void onRangeChanged(Segment source, float min, float max);
	void onPropertyChanged(Segment source, BlockChangeType change, Block target);
	void onControlModeChanged(Segment source, ControlMode control);
	void onRouteMessage(Segment source, RouteMessage message);
	void onReservationChanged(Segment source, BlockReservation reservation);
	void onDirectionChanged(Segment source, Direction direction);
	void onFlagChanged(Segment source, boolean flag);
	void onSegmentChanged(Segment source);
	void onSegmentRemoved(Segment source);
	/**
	 * CARRIES ONLY THE NEW FLAG, NO SEGMENT ...
	 */
	void onEnabledChanged(boolean source);
}
