/*
 * One TCP connection to a serial server carrying up to 256 virtual ports, each known by a one-byte
 * index in its packets. Outgoing packets go through a PacketWriter; incoming ones come back
 * through ResponseReader to dispatch. Dispatch sends port lists to a shared response slot, open
 * and connect replies to the port's own slot, data to the port's input buffer, and CLOSE to the
 * port's close. Request methods send a packet and then block on the matching slot until a reply
 * arrives or the timeout passes. The index table is guarded by this object's lock.
 */
package nl.gallafen.communication.serial.network;

import app.discovery.HostAddress;
import app.discovery.PeerInfo;
import app.util.ImmutableList2;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.gallafen.communication.serial.PortInfo;
import nl.gallafen.communication.serial.PortType;

public final class SerialServerConnection implements Closeable {
	private static Logger logger = Logger.getLogger(SerialServerConnection.class.getName());

	private final HostAddress serverAddress;
	private final Socket socket;
	private final PacketWriter writer;
	private final PacketReader reader;
	private final String prefix;
	private final String displayName;
	private final VirtualPort[] connections;
	private final ResponseSlot responses;
	private int nextIndex;

	public SerialServerConnection(HostAddress address, int port, int timeout) throws IOException {
		// Connects with the given timeout in ms; a refused or timed-out connect throws IOException
		// before any thread starts.
		InetSocketAddress socketAddress = new InetSocketAddress(address.getAddress(), port);
		this.serverAddress = address;
		this.socket = new Socket();
		this.socket.connect(socketAddress, timeout);
		this.writer = new PacketWriter(socket.getOutputStream(),this);
		this.reader = new ResponseReader(this,socket.getInputStream(),this);
		String name = address.getName();
		// Port ids from this server take the form "@name:remoteId", which NetworkProvider uses to
		// find the server again and withoutPrefix strips before sending.
		this.prefix = "@" + name + ":";
		this.displayName = name + " →";
		// Indexed by the protocol's one-byte port index; a null slot is free.
		this.connections = new VirtualPort[256];
		this.responses = new ResponseSlot();
		// Threads start last, after every field is set, because dispatch may run as soon as the
		// reader sees a packet.
		reader.start();
		writer.start();
	}

	private ImmutableList2<PortInfo> readPorts(PacketCursor cursor) {
		// Layout: a count byte, then for each port a type byte and four strings; the id and
		// display name get this server's prefixes.
		int count = cursor.readByte();
		if (count == 0)
			return ImmutableList2.empty();
		PortInfo[] ports = new PortInfo[count];
		for (int i = 0; i < count; i++) {
			PortType type = PortType.fromValue(cursor.readByte());			
			String id = prefix + cursor.readString();			
			String name = displayName + cursor.readString();			
			String vendor = cursor.readString();			
			ports[i] = PortInfo.createUsb(type, id, name, cursor.readString(), vendor);
		}
		return ImmutableList2.of(ports);
	}
	
	private String withoutPrefix(String id) {
		// "@lab:COM3" becomes "COM3"; an id without a leading '@' or without ':' is returned
		// unchanged.
		if (id.startsWith("@")) {
			int i = id.indexOf(':');
			if (i > 0)
				id = id.substring(i + 1);
		}
		return id;
	}

	private synchronized VirtualPort getConnection(int index) {
		if (index < 0 || index >= connections.length)
			return null;
		return connections[index];
	}

	private synchronized VirtualPort createConnection(String name, int timeout) {
		int index = allocateIndex();
		if (index < 0)
			return null;
		VirtualPort port = new VirtualPort(this, index, name);
		connections[index] = port;
		return port;
	}

	/**
	 * Round-robin search from the slot after the last one handed out, so freed indices are not
	 * reused at once; e.g. with nextIndex 255 and slot 255 taken, slot 0 is tried next. Returns -1
	 * when all 256 are taken.
	 */
	private synchronized int allocateIndex() {
		int len = connections.length;
		for (int i = 0; i < len; i++) {
			int index = (nextIndex + i) % len;
			if (connections[index] == null) {
				nextIndex = (index + 1) % len;
				return index;
			}
		}
		return -1;
	}

	/**
	 * Runs when the server sends CLOSE; VirtualPort.close sends CLOSE back only once and frees the
	 * index.
	 */
	private void closeConnection(int index) {
		VirtualPort port = getConnection(index);
		if (port != null)
			port.close();
		else if (logger.isLoggable(Level.WARNING))
			logger.warning("Connection '" + index + "' has already been closed");
	}

	private void handleResponse(Packet response) {
		responses.setPacket(response);
	}

	private void routeOpenReply(Packet response) {
		VirtualPort port = getConnection(response.getIndex());
		if (port != null)
			port.getResponses().setPacket(response);
		else if (logger.isLoggable(Level.WARNING))
			logger.warning("Connection '" + response.getIndex() + "' has already been closed");
	}

	private void routeData(Packet response) {
		VirtualPort port = getConnection(response.getIndex());
		if (port != null)
			port.handleData(response);
		else if (logger.isLoggable(Level.WARNING))
			logger.warning("Connection '" + response.getIndex() + "' has been closed");
	}

	public ImmutableList2<PortInfo> listPorts() {
		// Port-list replies carry index 0 and go to the connection-wide slot rather than a port's
		// slot.
		Packet response = sendAndWait(Packet.create(Command.PORTS, 0));
		if (response == null) {
			logger.warning("No port identifiers received.");
			return ImmutableList2.empty();
		}
		return readPorts(new PacketCursor(response));
	}

	public VirtualPort openPort(String portName, PortType portType, String interfaceName, int receiveTimeout) throws IOException {
		// When every index is taken no request is sent and null is returned.
		VirtualPort port = createConnection(portName, receiveTimeout);
		if (port != null) {
			int index = port.getId();
			PacketBuilder builder = PacketBuilder.newBuilder(80);
			builder.startPacket(Command.OPEN, index);
			// The server expects its own port id, without the "@host:" prefix.
			builder.writeString(withoutPrefix(portName));
			builder.writeByte(portType.getValue());
			builder.writeString(interfaceName);
			
			Packet packet = builder.build();
			Packet response = sendAndWait(packet);
			if (response == null)
				throw new IOException("No reaction on open from serial server");
			checkReply(response);
		}
		return port;
	}

	public void sendServerInfo(PeerInfo info) {
		PacketBuilder builder = PacketBuilder.newBuilder(80);
		builder.startPacket(Command.INFO, 0);
		builder.writeConfig(info);
		send(builder.build());
	}

	/**
	 * Clears the slot only if it still holds this very port, so a late release cannot free an
	 * index already given to a new port.
	 */
	public synchronized void releaseConnection(VirtualPort port) {
		int index = port.getId();
		if (connections[index] == port)
			connections[index] = null;
	}

	public void checkReply(Packet response) throws IOException {
		// The first payload byte is a status, with an empty payload counting as 0 (success); on
		// failure the error text starts at payload offset 1.
		int result = response.payloadLength() == 0 ? 0 : response.getPayloadByte(0);
		if (result != 0)
			throw new IOException(response.readString(1));
	}

	/**
	 * Runs on the reader thread; commands not listed are ignored.
	 */
	protected void dispatch(Packet packet) {
		switch (packet.getCommand()) {
		case PORTS:
			handleResponse(packet);
			break;
		case OPEN:
		case CONNECT:
			routeOpenReply(packet);
			break;
		case DATA:
			routeData(packet);
			break;
		case CLOSE:
			closeConnection(packet.getIndex());
			break;
		}

	}

	protected Packet sendAndWait(final Packet packet) {
		send(packet);
		Command command = packet.getCommand();
		// Queries wait up to 8000 ms, other commands 2000 ms.
		int timeout = command.isQuery() ? 8000 : 2000;
		if (command == Command.PORTS)
			return responses.waitFor(command, timeout);
		else {
			// Other replies are per port; null means the port is gone or no reply came in time.
			VirtualPort port = getConnection(packet.getIndex());
			if (port == null) {
				logger.warning("Cannot find connection for " + packet.getIndex());
				return null;
			}
			return port.getResponses().waitFor(command, timeout);
		}
	}

	@Override
	public void close() throws IOException {		
		responses.clear();
		writer.stop();
		reader.stop();
		socket.close();
	}
	
	protected void send(Packet packet) {
		writer.writePacket(packet);
	}

	public boolean isClosed() {
		// Socket.isClosed turns true only after close() on this side, which is what makes
		// ServerEntry reconnect.
		return socket.isClosed();
	}
}
