package app.railway.control;

import accessory.CarList;
import app.railway.listeners.Listener;

/**
 * Listener for track signals, with separate callbacks for state, signal and turn.
 */
public interface RouteHandler extends Listener<TrackSignal, SegmentProperty> {

	void	handleState(TrackSignal signal, GroupSide type);
	
	void	handleSignal(TrackSignal signal, SpanSet product);
	
	void handleTurn(TrackSignal signal, CarList payload);

}
