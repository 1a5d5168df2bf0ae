package c.a.m.railcontrol.sprog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.control.StreamPair;
import app.railway.control.Direction;
import dcc.packet.DccPacket;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.StopBits;
import nl.gallafen.communication.serial.network.NetworkProvider;
import nl.gallafen.communication.serial.network.NetworkSerialPort;
import stubs.devices.SprogAdapter;
import stubs.serial.SerialServer;

/**
 * The SPROG text protocol (version, mode, power, DCC packets, CV access) against a stand-in
 * adapter behind the network serial server on 127.0.0.1.
 */
public class SprogProtocolTest {
	private final SprogAdapter adapter = new SprogAdapter();
	private SerialServer server;
	private NetworkSerialPort port;
	private SprogProtocol protocol;

	@Before
	public void open() throws IOException {
		server = new SerialServer().addDevice("SPROG", () -> adapter);
		port = NetworkProvider.getInstance().openPort("@127.0.0.1:SPROG", PortType.RS232, "test", 1000);
		port.configure(BaudRate.BAUD_9600, DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.NONE);
		port.connect();
		protocol = new SprogProtocol(StreamPair.createForSerial(port, 64, 1024), e -> { });
		protocol.flushInput();
	}

	@After
	public void close() throws IOException {
		protocol.closeOnce();
		port.close();
		NetworkProvider.getInstance().closeEntries();
		server.close();
	}

	@Test
	public void drivesALocomotiveAndProgramsACv() throws IOException {
		assertEquals(SprogAdapter.VERSION, protocol.getReply());
		protocol.powerOn();
		// mode word: no echo, so the retry count 8 is set
		assertEquals("M h0808", adapter.lines.get(1));
		assertTrue(protocol.accept(DccPacket.newSpeed28(3, 1, Direction.FORWARD)));
		assertEquals("O 03 62", adapter.lines.get(adapter.lines.size() - 1));
		assertTrue(protocol.writeCv(1, 42));
		assertEquals(42, protocol.readCv(1));
	}
}
