package app.railway.control;

import accessory.CarList;
import app.railway.listeners.Listener;

/**
 * Listener for track signals, with separate callbacks for state, signal and turn.
 */
public interface RouteHandler extends Listener<Target, SegmentProperty> {

	void	handleState(Target signal, GroupSide type);
	
	void	handleSignal(Target signal, SpanSet product);
	
	void handleTurn(Target signal, CarList payload);

}
