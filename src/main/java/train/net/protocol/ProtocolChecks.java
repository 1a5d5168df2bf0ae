package train.net.protocol;

/**
 * Checks for the kind of protocol.
 */
public interface ProtocolChecks {

	boolean isMotorola();

	boolean isSelectrix();

	boolean isDcc();

	/**
	 * Protocol returns true only for MFX; DecoderProtocol always returns false.
	 */
	boolean isMaster();

}
