package app.control;

/**
 * Abstract base class for stream protocols.
 *
 */
public abstract class StreamProtocol extends BaseProtocol {
	/**
	 * Constructs the protocol.
	 * 
	 * @param typeName
	 *            the name of the type of protocol
	 * @param channel
	 *            the input and output channel
	 * @param errorListener
	 *            the object that is notified of any error that occurs
	 */
	public StreamProtocol(final String typeName,
			final StreamPair channel,
			final ErrorListener errorListener) {
		// Only forwards. BaseProtocol takes both streams from the channel.
		super(typeName, channel, errorListener);
	}
}
