/*
 * Callbacks that each receive a batch of pending actions; tryAdd and tryRemove also return a
 * boolean answer.
 */
package app.flow.path;

import app.railway.control.PendingAction;

/**
 * Route change event listener
 */
public interface RouteListener {

	void onAdded(Iterable<PendingAction> items);

	void onRemoved(Iterable<PendingAction> items);

	boolean tryAdd(Iterable<PendingAction> items);

	void onChanged(Iterable<PendingAction> items);

	boolean tryRemove(Iterable<PendingAction> items);

}
