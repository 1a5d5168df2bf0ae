/*
 * Tests RS232Provider in the rs2322 package on a fresh pty for each test. One test sends two bytes
 * out and one byte in. The other sets each of seven flow-control modes and reads it back through
 * getHandshakeMode. For that to pass, the mapping to the library's handshake bits must be
 * reversible for every listed mode.
 */
package nl.gallafen.communication.serial.rs2322;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import org.junit.Test;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.StopBits;
import nl.gallafen.communication.serial.platform.PtyPair;

public class RS232ProviderTest {

	@Test
	public void movesBytesThroughSerialIo() throws Exception {
		PtyPair pty = PtyPair.open();
		Rs232Connection port = (Rs232Connection) new RS232Provider().openPort(pty.slave, PortType.RS232, "test", 500);
		try {
			pty.master.connect();
			port.configure(BaudRate.BAUD_38400, DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.NONE);
			port.connect();
			port.getOutputStream().write(new byte[] {7, 8});
			// Flushed before reading at the master so both bytes are sent.
			port.getOutputStream().flush();
			InputStream master = pty.master.getInputStream();
			assertEquals(7, master.read());
			assertEquals(8, master.read());
			pty.master.getOutputStream().write(0x80);
			// read returns an unsigned value, so 0x80 comes back as 128 rather than as a negative
			// byte, and the comparison holds.
			assertEquals(0x80, port.getInputStream().read());
		} finally {
			port.close();
			pty.master.close();
		}
	}

	/** configure and getHandshakeMode map each flow control to the library's handshake bits and back. */
	@Test
	public void handshakeModeRoundTrips() throws Exception {
		PtyPair pty = PtyPair.open();
		Rs232Connection port = (Rs232Connection) new RS232Provider().openPort(pty.slave, PortType.RS232, "test", 500);
		try {
			for (FlowControl flow : new FlowControl[] {FlowControl.NONE, FlowControl.RTS_CTS_IN, FlowControl.RTS_CTS_OUT,
					FlowControl.RTS_CTS, FlowControl.XON_XOFF_IN, FlowControl.XON_XOFF_OUT, FlowControl.XON_XOFF}) {
				// The port is configured but not connected in this test; the mode is read back
				// right after each configure.
				port.configure(BaudRate.BAUD_9600, DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, flow);
				assertEquals(flow, port.getHandshakeMode());
			}
		} finally {
			port.close();
			pty.master.close();
		}
	}
}
