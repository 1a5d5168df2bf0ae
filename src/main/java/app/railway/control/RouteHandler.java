/*
 * Property listener on Target that also receives a side, a span set or a car list for a target.
 */
package app.railway.control;

import accessory.CarList;
import app.station.listeners.PropertyListener;

public interface RouteHandler extends PropertyListener<Target, SegmentProperty> {

	void	handleState(Target signal, GroupSide type);
	
	void	handleSignal(Target signal, SpanSet product);
	
	void handleTurn(Target signal, CarList payload);

}
