/*
 * Sends or queues commands for locomotives, slots, blocks and accessories, with flushQueue,
 * setEnabled and close managing the sender. The queue methods return a boolean, while the transmit
 * and send methods return nothing.
 */
package app.control;

import app.railway.control.Address2;
import app.railway.control.BitVector;
import app.railway.control.ConfigurationCommand;
import app.railway.control.Controller;
import app.control.LocoBaseController;
import app.railway.control.Locomotive;
import train.net.protocol.DecoderProtocol;
import train.net.protocol.Protocol;

public interface Transmitter {
	public abstract void transmitSlot(Protocol protocol, int value);
	public abstract void transmitWithOptions(Locomotive element, int slotNumber, BitVector options, int type);
	public abstract void sendBlock(LocSpeedInfo request, int value);
	public abstract void transmit(Locomotive element);
	public abstract boolean queueSlot(Protocol protocol, int slot, int type,
			ConfigurationCommand direction);
	public abstract void setEnabled(boolean isZero);
	public abstract boolean queueAccessoryState(DecoderProtocol protocol, Address2 address,
			boolean direction);
	public abstract boolean queueAccessory(DecoderProtocol protocol, int address, int type);
	public abstract void flushQueue();
	public abstract void close();
	public abstract boolean queueBlock(Controller driver, DecoderProtocol protocol, int address, int direction, ConfigurationCommand request);
}
