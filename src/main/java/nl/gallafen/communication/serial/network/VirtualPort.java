/*
 * One logical serial port on a remote server, known by its index on the owning connection.
 * Incoming DATA packets fill a 512-byte input buffer that the input stream reads. Writes collect
 * in an output buffer sent as DATA packets when it grows, or as a FLUSH packet on flush. Open and
 * connect replies arrive in the port's own response slot.
 */
package nl.gallafen.communication.serial.network;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.StopBits;

public final class VirtualPort {
	private volatile AtomicBoolean closed = new AtomicBoolean();
	private final int id;
	private final String name;
	private final SerialServerConnection owner;
	private final SerialBuffer inputBuffer;
	private final SerialBuffer outputBuffer;
	private final ResponseSlot responses;

	public VirtualPort(SerialServerConnection owner, int id, String name) {
		this.owner = owner;
		this.id = id;
		this.name = name;
		this.inputBuffer = new SerialBuffer(512);
		this.outputBuffer = new SerialBuffer(512);
		this.responses = new ResponseSlot();
	}

	public int available() {
		return inputBuffer.available();
	}

	public int read(byte[] buffer, int offset, int len) {
		return inputBuffer.read(buffer, offset, len);
	}

	public void handleData(Packet data) {
		inputBuffer.writePacket(data);
	}

	public void close() {
		// getAndSet lets close run once even when user code and the reader thread call it
		// together. The server is told first, then the buffers and response slot are cleared and
		// the index released.
		if (!closed.getAndSet(true)) {
			owner.send(Packet.create(Command.CLOSE, id));
			inputBuffer.close();
			outputBuffer.close();
			responses.clear();
			owner.releaseConnection(this);
		}
	}

	public void write(byte[] buffer, int offset, int len) {
		// Pending bytes go out as one DATA packet once more than 1024 have built up.
		if (outputBuffer.available() > 1024) {
			Packet packet = outputBuffer.takePacket(Command.DATA, id);
			owner.send(packet);
		}
		outputBuffer.write(buffer, offset, len);
	}

	public void flush() {
		if (!isClosed()) {
			Packet packet = outputBuffer.takePacket(Command.FLUSH, id);
			owner.send(packet);
		}
	}

	public int getId() {
		return id;
	}

	public ResponseSlot getResponses() {
		return responses;
	}
	
	public boolean isClosed() {
		return closed.get();
	}

	public void configure(BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl) throws IOException {
		// A closed port is skipped silently rather than throwing.
		if (isClosed()) return;
		// Baud rate is sent in units of 100, high byte first
		int rate = baudRate.getCode() / 100;
		// E.g. 115200 baud gives rate 1152, sent as bytes 4 and 128.
		Packet packet = Packet.createWithArgs(Command.CONNECT, id, rate >> 8, rate & 0xFF, dataBits.getCode(), stopBits.getCode(), parity.getCode(), flowControl.getCode());
		Packet reply = owner.sendAndWait(packet);
		if (reply == null)
			throw new IOException("No reaction on connect from serial server");
		owner.checkReply(reply);
	}
}
