package app.control;

import java.io.IOException;

/**
 * The name identifies the listener. Callbacks receive the interface they concern.
 */
public abstract class ConnectionListener {
	private final String name;
	public ConnectionListener(final String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	/**
	 * Method invoked when the interface connects.
	 * 
	 * @param profile
	 *            the connection that was made
	 */
	public abstract void onConnect(ControlInterface profile) throws IOException;
	/**
	 * Method invoked when an error occurs on the interface.
	 * 
	 * @param e
	 *            the error thrown
	 * @param profile
	 *            the connection
	 */
	public abstract void onError(IOException e, ControlInterface profile);
}
