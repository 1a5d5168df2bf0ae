package app.control;

import app.worker.QueueItem;

import java.io.IOException;

/**
 * Tasks submitted to a protocol session.
 *
 */
public abstract class SessionTask extends QueueItem {
	/**
	 * Any IOException propagates to whoever runs the task.
	 */
	public abstract void execute(ProtocolSession session) throws IOException;
}
