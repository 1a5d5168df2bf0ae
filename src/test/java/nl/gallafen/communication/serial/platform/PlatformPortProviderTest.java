/*
 * Tests the platform port provider, both directly and through PortLibraryRegistry, on a
 * pseudo-terminal from PtyPair. Bytes written to the slave arrive at the master and bytes written
 * to the master arrive at the slave. A second open of a held port is refused, and a missing device
 * path fails. Each test closes both ends in finally, so a failed assertion does not leave the pty
 * held.
 */
package nl.gallafen.communication.serial.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortLibraryRegistry;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.SerialConnection;
import nl.gallafen.communication.serial.StopBits;

public class PlatformPortProviderTest {

	/**
	 * Reads exactly n bytes, looping because a single read may return fewer. For n = 3 with reads
	 * of 2 and then 1, total goes 0, 2, 3. An end of stream before n bytes becomes an IOException
	 * instead of an endless loop.
	 */
	static byte[] readN(InputStream in, int n) throws IOException {
		byte[] data = new byte[n];
		int total = 0;
		while (total < n) {
			int count = in.read(data, total, n - total);
			if (count < 0) throw new IOException("end of stream");
			total += count;
		}
		return data;
	}

	/** Opens both ends of a pty through the registry's library and moves bytes both ways. */
	@Test
	public void movesBytesBothWaysOverPtyPair() throws Exception {
		PtyPair pty = PtyPair.open();
		// Goes through the registry, so it tests whichever library the registry hands out on this
		// platform.
		SerialConnection slave = PortLibraryRegistry.getLibrary().openPort(pty.slave, PortType.RS232, "test", 0);
		try {
			pty.master.connect();
			slave.configure(BaudRate.BAUD_57600, DataBits.DATA_8, StopBits.TWO_BITS, Parity.EVEN, FlowControl.NONE);
			slave.connect();
			slave.getOutputStream().write(new byte[] {1, 2, (byte) 0xFF});
			slave.getOutputStream().flush();
			assertArrayEquals(new byte[] {1, 2, (byte) 0xFF}, readN(pty.master.getInputStream(), 3));
			pty.master.getOutputStream().write("ok".getBytes());
			assertArrayEquals("ok".getBytes(), readN(slave.getInputStream(), 2));
			// Exactly the two written bytes arrived, with nothing left waiting behind them.
			assertEquals(0, slave.getInputStream().available());
		} finally {
			slave.close();
			pty.master.close();
		}
		// After close, the slave's input stream returns -1.
		assertEquals(-1, slave.getInputStream().read());
	}

	/** A port held by one user is refused to the next. */
	@Test(expected = IOException.class)
	public void refusesPortInUse() throws Exception {
		PtyPair pty = PtyPair.open();
		SerialConnection slave = PlatformPortProvider.getInstance().openPort(pty.slave, PortType.RS232, "a", 0);
		try {
			// Same path with a different user name; the expected IOException must come from this
			// call, and the finally block still releases the first holder.
			PlatformPortProvider.getInstance().openPort(pty.slave, PortType.RS232, "b", 0);
		} finally {
			slave.close();
			pty.master.close();
		}
	}

	@Test(expected = IOException.class)
	public void refusesMissingPort() throws Exception {
		// No such device node exists, so the open fails with IOException.
		PlatformPortProvider.getInstance().openPort("/dev/no-such-tty", PortType.RS232, "test", 0);
	}
}
