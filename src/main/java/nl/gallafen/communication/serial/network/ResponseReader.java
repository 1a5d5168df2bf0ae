/*
 * Packet reader for a server socket that hands each decoded packet to its SerialServerConnection
 * for routing by command.
 */
package nl.gallafen.communication.serial.network;

import java.io.Closeable;
import java.io.InputStream;

class ResponseReader extends PacketReader {
	final SerialServerConnection connection;
	
	ResponseReader(SerialServerConnection connection,InputStream stream,Closeable source) {
		super(stream,source);
		this.connection = connection;
	}

	@Override
	protected void handlePacket(final Packet packet) {
		connection.dispatch(packet);
	}
}
