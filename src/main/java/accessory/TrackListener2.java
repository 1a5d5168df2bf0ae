/*
 * DECLARES OPERATIONS THAT ACT ON ONE Segment, EACH TAKING IT AS THE FIRST ARGUMENT. THE ONE
 * EXCEPTION IS setRoutesEnabled, WHOSE SINGLE BOOLEAN IS NAMED source BUT IS NOT A SEGMENT. THE
 * INTERFACE ALSO EXTENDS ElementBuilder AND AN ItemMatcher TYPED BY Segment, PropertyKey2 AND
 * SegmentListener ...
 */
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

public interface TrackListener2 extends ElementBuilder,
								   		ItemMatcher<Segment, PropertyKey2, SegmentListener> {
	void setSpeedRange(Segment source, float min, float max);
	void applyBlockChange(Segment source, BlockChangeType change, Block target);
	void setControl(Segment source, ControlMode control);
	void applyMessage(Segment source, RouteMessage message);
	void setBlocks(Segment source, BlockReservation reservation);
	void applyDirection(Segment source, Direction direction);
	void setStart(Segment source, boolean flag);
	void finishTrain(Segment source);
	void stopTrain(Segment source);
	void setRoutesEnabled(boolean source);
}
