/*
 * Controller that creates control states from layout and actor ids and sets their intersection
 * state.
 */
package app.railway.control;

import app.station.listeners.SignalListener;

public interface SignalFactory extends Controller2<ControlState,SignalListener>
{
	ControlState create( String layoutId, String actorId, ItemKind kind );

	void setState( ControlState control, IntersectionState state );
}
