package app.control;

/**
 * A data frame.
 *
 */
public interface Frame extends Countable {
	/**
	 * Fills a buffer with the frame's data.
	 * 
	 * @param data
	 *            the buffer that will be filled with the data
	 * @param slot
	 *            the slot number
	 * @param offset
	 *            the index in the buffer
	 */
	void setData(byte[] data, int slot, int offset);
	/**
	 * Type of the slot the frame belongs to.
	 */
	SlotType getType();
	DecoderProtocol getProtocol();
	/**
	 * Returns the address of the frame.
	 * 
	 * @return the address
	 */
	int getAddress();
	/**
	 * Size of the frame.
	 */
	int getSize();
}
