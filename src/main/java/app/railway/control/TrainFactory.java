/*
 * Vehicle collection that creates vehicles from a prefix, number and direction flag.
 */
package app.railway.control;

import app.station.listeners.KindedListener;

public interface TrainFactory extends Controller2<Vehicle2, KindedListener> {

	public Vehicle2 create(String prefix, String num, boolean reversed);
}
