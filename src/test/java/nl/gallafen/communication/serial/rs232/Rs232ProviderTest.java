/*
 * Tests Rs232Provider, the gnu.io based library, on one pty shared by the class. The pty is opened
 * and its master connected once before the tests. The slave path is set in gnu.io.rxtx.SerialPorts
 * so the library lists it. One test moves a byte each way; the other checks that RTS/CTS flow
 * control fails connect on a line without CTS and leaves the port closed.
 */
package nl.gallafen.communication.serial.rs232;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortInfo;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.SerialConnection;
import nl.gallafen.communication.serial.StopBits;
import nl.gallafen.communication.serial.platform.PtyPair;

public class Rs232ProviderTest {
	/**
	 * Shared by both tests, so each test must close its port for the other to open the slave
	 * again.
	 */
	private static PtyPair pty;

	/** gnu.io lists only the ports it is told of; the test names its pty slave. */
	@BeforeClass
	public static void openPty() throws IOException {
		pty = PtyPair.open();
		pty.master.connect();
		System.setProperty("gnu.io.rxtx.SerialPorts", pty.slave);
	}

	@Test
	public void listsAndMovesBytesThroughGnuIo() throws Exception {
		Rs232Provider rxtx = new Rs232Provider();
		// contains relies on PortInfo equality with an entry built from the slave path and an
		// empty second argument.
		assertTrue(rxtx.listPorts().contains(PortInfo.createRs232(pty.slave, "")));
		SerialConnection port = rxtx.openPort(pty.slave, PortType.RS232, "test", 500);
		try {
			port.configure(BaudRate.BAUD_9600, DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.NONE);
			port.connect();
			port.getOutputStream().write(42);
			assertEquals(42, pty.master.getInputStream().read());
			pty.master.getOutputStream().write(0xC3);
			assertEquals(0xC3, port.getInputStream().read());
		} finally {
			port.close();
		}
	}

	/** With RTS/CTS flow control a line without CTS (a pty has none) is refused and closed. */
	@Test
	public void refusesConnectWithoutClearToSend() throws Exception {
		SerialConnection port = new Rs232Provider().openPort(pty.slave, PortType.RS232, "test", 500);
		// configure succeeds; the refusal only comes at connect.
		port.configure(BaudRate.BAUD_9600, DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS);
		try {
			port.connect();
			throw new AssertionError("connected without CTS");
		} catch (IOException e) {
			// The message identifies the cause, so this check fails on any other IOException from
			// connect.
			assertEquals("Not clear to send", e.getMessage());
		}
		// closed: the port can be opened again
		new Rs232Provider().openPort(pty.slave, PortType.RS232, "test", 500).close();
	}
}
