package app.railway.control;

/**
 * Helper for change listener management.
 * 
 * 
 */
public interface ChangeListener {

	/**
	 * Called with the session and the source whose speed changed.
	 */
	void onChange(SignalSession s, SpeedSource changed);
}
