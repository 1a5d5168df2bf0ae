/*
 * Represents a session on one protocol link. It sends locomotive messages and controller packets,
 * cancels messages, sets address state, flushes, closes and changes the timeout. The connection
 * classes get one by handing their stream pair to the response handler and pass it to setActive.
 * Each SessionTask receives one in execute.
 */
package app.control;

import app.railway.control.Block2;
import app.railway.control.BitVector;
import app.railway.control.BoosterStatus;
import app.railway.control.ConfigurationCommand;
import app.railway.control.Direction;
import app.railway.control.ElementId;
import app.railway.control.Controller;
import app.railway.control.Locomotive;
import app.railway.control.Reservation;
import app.railway.control.StateValue;
import app.railway.control.TrackPosition;

import java.io.IOException;

public interface ProtocolSession {
	public abstract void sendMessageWithCount(Locomotive element, int direction, Direction speed);
	public abstract void stop() throws IOException;
	public abstract void sendMessage(Locomotive element) throws IOException;
	public abstract void sendPacket(Controller element) throws IOException;
	public abstract void close() throws IOException;
	public abstract void sendPacketWithOptions(Controller element,
			Reservation state);
	public abstract void sendPacketRequest(Controller element,
			TrackPosition value, ConfigurationCommand direction) throws IOException;
	public abstract void setAddressState(ElementId address, boolean target);
	/**
	 * The file, socket and serial stream pairs wrap output in a BufferedOutputStream, so written
	 * data can stay in that buffer until a flush.
	 */
	public abstract void flush() throws IOException;
	public abstract void sendRequest(Locomotive element, TrackPosition value,
			ConfigurationCommand direction) throws IOException;
	public abstract boolean isClosed();
	public abstract void getOutput() throws IOException;
	public abstract void sendMessageWithHandler(Locomotive element, BitVector mutations) throws IOException;
	public abstract void sendPacketWithData(Controller element, StateValue packet);
	public abstract void getInput() throws IOException;
	public abstract void sendPacketWithDataAndRetry(Controller element,
			StateValue value, int count);
	public abstract void sendMessageWithFlag(Locomotive element, int prefix, boolean seek) throws IOException;
	public abstract void sendConfiguration(Block2 value,
			BoosterStatus direction);
	public abstract void cancelMessage(Locomotive element) throws IOException;
	public abstract void cancelMessageAt(Locomotive element, int value);
	public abstract void setTimeout(int value) throws IOException;
	public abstract void cancelMessageFor(Locomotive element, Direction direction) throws IOException;
}
