/*
 * Work queue that runs session tasks against a connection's outbox. ControlItemCommand tasks are
 * put at the head of the queue, so they run before tasks already waiting.
 */
package app.railway.control;

import app.control.Connection;
import app.control.SessionTask;
import app.vehicle.action.ControlItemCommand;
import app.worker.WorkQueue;
import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Message queue that writes its messages to a connection
 * 
 *
 */
public final class MessageSender extends WorkQueue<SessionTask> {

	private static Logger LOG = Logger.getLogger(MessageSender.class.getName());

	private final Connection connection;

	public MessageSender(Connection connection, String name) {
		super(name);
		this.connection = connection;
	}

	/**
	 * Returns the queue's own result for the add.
	 */
	public boolean send(SessionTask command) {
		if (command instanceof ControlItemCommand) {
			// Control item commands go to the front.
			return addFirst(command);
		} else {
			return addLast(command);
		}
	}

	@Override
	protected void process(SessionTask message) {
		try {
			message.execute(connection.getOutbox());
		} catch (EOFException e) {
			connection.onError(e);
		} catch (IOException e) {
			connection.onError(e);
			LOG.severe("Failed: " + message);
		}
	}
}
