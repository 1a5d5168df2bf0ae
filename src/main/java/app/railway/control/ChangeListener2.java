package app.railway.control;

/**
 * Notified when a layout item is added or removed.
 */
public interface ChangeListener2 {
	void onAdded(LayoutItem object);

	void onRemoved(LayoutItem object);
}
