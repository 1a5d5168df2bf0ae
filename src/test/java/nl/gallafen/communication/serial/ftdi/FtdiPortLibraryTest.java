/*
 * Checks the FTDI port library against a pseudo-terminal. The system property d2xx.devices maps
 * the serial number FT42 to the pty slave path. The library lists that device, opens it by serial
 * number and moves one byte each way. A second open of the same serial number must fail with
 * FileNotFoundException, and once the port is closed and the property cleared, the list comes back
 * empty.
 */
package nl.gallafen.communication.serial.ftdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;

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

public class FtdiPortLibraryTest {

	/** The d2xx stand-in lists the converter the test gives it (a pty); it opens by serial number once. */
	@Test
	public void listsOpensAndMovesBytesThroughD2xx() throws Exception {
		PtyPair pty = PtyPair.open();
		// Cleared in the outer finally block, which keeps the entry from reaching other tests and
		// is what makes the final listing empty.
		System.setProperty("d2xx.devices", "FT42=" + pty.slave);
		FtdiPortLibrary ftdi = new FtdiPortLibrary();
		try {
			PortInfo info = ftdi.listPorts().get(0);
			assertEquals(PortType.FTDI, info.getType());
			assertEquals("FT42", info.getName());
			SerialConnection port = ftdi.openPort("FT42", PortType.FTDI, "test", 100);
			try {
				// The master end is connected before traffic starts, so its input stream can read
				// the 0x55 that the FTDI port writes.
				pty.master.connect();
				port.configure(BaudRate.BAUD_19200, DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS);
				port.connect();
				port.getOutputStream().write(0x55);
				assertEquals(0x55, pty.master.getInputStream().read());
				pty.master.getOutputStream().write(0xAA);
				assertEquals(0xAA, port.getInputStream().read());
				try {
					// The first connection is still open here, so this call is the one that must
					// throw; a returned port means the test fails.
					ftdi.openPort("FT42", PortType.FTDI, "other", 100);
					throw new AssertionError("opened a device twice");
				} catch (FileNotFoundException expected) {
				}
			} finally {
				port.close();
			}
		} finally {
			System.clearProperty("d2xx.devices");
			pty.master.close();
		}
		// Runs after the port and the master are closed and the property is cleared, so an empty
		// list shows that no device remains known to the library.
		assertTrue(ftdi.listPorts().isEmpty());
	}
}
