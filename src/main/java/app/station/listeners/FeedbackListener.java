/*
 * Reports a port being added to or removed from a child list.
 */
package app.station.listeners;

import app.railway.control.ChildList;

public interface FeedbackListener {

	void onAdded(ChildList _acc, int _port);

	void onRemoved(ChildList _acc, int _port);

}
