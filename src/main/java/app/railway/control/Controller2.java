/*
 * Element collection that is also operable, with a readable and settable count.
 */
package app.railway.control;

import app.station.listeners.Listener;

public interface Controller2<T extends SpeedSource, L extends Listener> extends ElementCollection<T>, Operable<L> {

	public int getCount();

	public void setCount(int value);

}
