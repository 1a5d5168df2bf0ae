/*
 * Minimal sink that takes a status through hasObservers and a name through setName.
 */
package app.railway.control;

import app.util.Status;

public interface MessageSink {

	void hasObservers(Status observer);

	void setName(String name);
}
