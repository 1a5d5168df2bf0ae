package app.command.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

import app.control.StreamPair;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.StopBits;
import nl.gallafen.communication.serial.network.NetworkProvider;
import nl.gallafen.communication.serial.network.NetworkSerialPort;
import stubs.devices.RmxServant;
import stubs.serial.SerialServer;

/**
 * RMX (serial, address 125 with XOR checksum) drives a locomotive; RMX_NET (TCP on 127.0.0.1,
 * legacy address 124 without checksum) switches an accessory; both against a stand-in unit.
 */
public class RmxSessionTest {

	private static RmxSession open(StreamPair streams, boolean legacy) throws IOException {
		RmxSession session = new RmxSession(streams, e -> { }, legacy) {
			@Override
			protected void handleMessage(RmxMessage message) {
			}
		};
		session.flushInput();
		return session;
	}

	@Test
	public void serialSessionDrivesALocomotive() throws IOException {
		RmxServant unit = new RmxServant();
		SerialServer server = new SerialServer().addDevice("RMX", () -> unit);
		NetworkSerialPort port = NetworkProvider.getInstance().openPort("@127.0.0.1:RMX", PortType.RS232, "test", 1000);
		RmxSession session = null;
		try {
			port.configure(BaudRate.BAUD_115200, DataBits.DATA_8, StopBits.TWO_BITS, Parity.NONE, FlowControl.NONE);
			port.connect();
			session = open(StreamPair.createForSerial(port, 64, 1024), false);
			// locomotive 3, speed step 10, forward
			RmxMessage reply = session.sendAndWait(RmxMessage.withData(RmxMessageType.LOC_SPEED, 3, 10, 0));
			assertEquals(RmxMessageType.LOC_SPEED, reply.type());
			assertEquals(3, reply.byteAt(0));
			assertArrayEquals(new byte[] { 125, 7, 36, 3, 10, 0, 125 ^ 7 ^ 36 ^ 3 ^ 10 }, unit.frames.get(0));
		} finally {
			if (session != null) {
				session.closeOnce();
			}
			port.close();
			NetworkProvider.getInstance().closeEntries();
			server.close();
		}
	}

	@Test
	public void networkSessionSwitchesAnAccessory() throws IOException {
		try (RmxServant.TcpServer unit = new RmxServant.TcpServer();
				Socket socket = new Socket(InetAddress.getLoopbackAddress(), unit.getPort())) {
			RmxSession session = open(StreamPair.createForSocket(socket, 64, 1024), true);
			// bus 0, SX address 12, value 1 (first output on)
			assertTrue(session.sendAndCheckAck(RmxMessage.withData(RmxMessageType.WRITE, 0, 12, 1)));
			assertArrayEquals(new byte[] { 124, 6, 5, 0, 12, 1 }, unit.servant.frames.get(0));
			session.closeOnce();
		}
	}
}
