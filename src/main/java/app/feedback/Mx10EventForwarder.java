package app.feedback;

import app.control.ErrorListener;
import app.control.StreamPair;

/**
 * Connection that forwards all received messages to its owning session.
 *
 */

class Mx10EventForwarder extends Mx10AbstractConnection {
	final Mx1Session owner;

	Mx10EventForwarder(final Mx1Session owner, final StreamPair io, final ErrorListener listener) {
		super(io, listener);
		this.owner = owner;
	}

	@Override
	protected void handleMessage(final Mx1Message message) {
		// Every received message goes to the owner's dispatch with no filtering.
		owner.dispatch(message);
	}
}
