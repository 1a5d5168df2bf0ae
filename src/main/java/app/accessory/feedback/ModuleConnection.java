package app.accessory.feedback;

import app.control.ControlInterface;
import app.railway.control.Block;
import app.railway.control.ControlItem;

/**
 * ModuleConnection.
 */
public interface ModuleConnection {

	/**
	 * Writes a message to set the state of a given accessory.
	 * @param address the address
	 * @param on the state
	 * @param disable disable accessory flag
	 */
	void setAccessory(int address, boolean on, boolean disable); 	

	/**
	 * Writes a message to set an output of an accessory.
	 * @param address the accessory address
	 * @param out the output number
	 * @param on the on/off state
	 * @param disable the disable flag
	 */
	void setOutput(int address, int out, boolean on, boolean disable);

	/**
	 * Sets the signal level of a block.
	 * @param segment the block
	 * @param blocks the number of blocks
	 */
	void setLevel(Block segment, int blocks);

	/**
	 * @param item the item
	 * @return {@code true} if the item is accepted by this connection
	 */
	boolean accept(ControlItem item);

	/**
	 * @return {@code true} if the the connection is accessible
	 */
	boolean isReady();

	/**
	 * @return the control interface
	 */
	ControlInterface getLastMessage();
}
