/*
 * Ties an Mx10Session to its FeedbackChannel: the constructor passes streams, settings and framing
 * mode to Mx10Session, and handleMessage forwards each message unchanged to the channel.
 */
package app.feedback;

import app.control.StreamPair;

/**
 * The Mx10 session of a FeedbackChannel: every message that is not the answer to a request is
 * handed to the channel on the event thread.
 */
final class Mx10ProtocolSession extends Mx10Session {

	private final FeedbackChannel owner;

	/**
	 * @param owner the channel that handles events
	 * @param io the streams to the device
	 * @param config the settings, which also receive the errors
	 * @param networkMode true for the network framing, false for the serial one
	 */
	Mx10ProtocolSession(final FeedbackChannel owner, final StreamPair io, final Mx10Config config,
			final boolean networkMode) {
		super(io, config, networkMode);
		this.owner = owner;
	}

	@Override
	protected void handleMessage(final Mx10Message message) {
		owner.handleMessage(message);
	}
}
