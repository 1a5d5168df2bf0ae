/*
 * Callback pair told when a Cancellable object is added or removed.
 */
package app.railway.control;

public interface ChangeListener2 {
	void onAdded(Cancellable object);

	void onRemoved(Cancellable object);
}
