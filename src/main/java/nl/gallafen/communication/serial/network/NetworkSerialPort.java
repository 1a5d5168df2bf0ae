/*
 * Serial port backed by a VirtualPort on a remote server: each stream getter returns a new stream
 * over the same port, and connect sends the stored line settings to the server.
 */
package nl.gallafen.communication.serial.network;

import java.io.IOException;

import nl.gallafen.communication.serial.AbstractSerialSettings;

public final class NetworkSerialPort extends AbstractSerialSettings {
	private final VirtualPort port;
	
	public NetworkSerialPort(VirtualPort port,String name,int timeout) {
		super(name,timeout);
		this.port = port;
	}
	
	@Override
	public boolean canSend() {
		return !port.isClosed();
	}
	
	@Override
	public NetworkOutputStream getOutputStream() {
		return new NetworkOutputStream(port);
	}
	
	@Override
	public NetworkInputStream getInputStream() {
		return new NetworkInputStream(port);
	}
	
	@Override
	public void close() {
		port.close();
	}
	
	@Override
	public void connect() throws IOException {
		// Blocks for the server's reply and throws IOException when none comes or the reply
		// reports an error; on a closed port nothing is sent.
		port.configure(getBaudRate(),getDataBits(),getStopBits(),getParity(),getFlowControl());
	}
}
