/*
 * Binds ChildList items to a FeedbackManager and reports their addition and removal, manager
 * first.
 */
package app.station.listeners;

import app.railway.control.ChildList;
import accessory.FeedbackManager;

public interface SwitchListener extends ListenerBinding<ChildList, FeedbackManager> {

	void onAdded(FeedbackManager _mgr, ChildList _acc);

	void onRemoved(FeedbackManager _mgr, ChildList _acc);

}
