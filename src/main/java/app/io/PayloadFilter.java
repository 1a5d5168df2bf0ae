package app.io;

/**
 * An interface providing way to decorate the payload of a packet before it is recorded to the buffer.
 */
public interface PayloadFilter {

	/**
	 * The number of bytes reserved in front of the payload.
	 *
	 * @return the offset
	 */
	int offset();

	/**
	 * @param buf a nonnull packet buffer with the content arranged
	 * @param len the packet length
	 * @return the new length of the buffer (sub-)array
	 */
	int filter(byte[] buf, int len);

} // end of PayloadFilter
