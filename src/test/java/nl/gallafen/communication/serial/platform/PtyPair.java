/*
 * Creates a pseudo-terminal pair by opening /dev/ptmx through PlatformPortProvider. The slave is
 * the entry of /dev/pts that was not there before that open, so the snapshot must be taken first.
 * If no new entry appears, the master is closed and an IOException is thrown. The master is
 * returned unconnected, so callers connect it before moving bytes.
 */
package nl.gallafen.communication.serial.platform;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.SerialConnection;

/**
 * A pseudo-terminal pair for the serial tests: the master side opened through the native
 * back-end (its stand-in library unlocks a pty master), and the path of the new slave.
 */
public final class PtyPair {
	public final SerialConnection master;
	public final String slave;

	private PtyPair(SerialConnection master, String slave) {
		this.master = master;
		this.slave = slave;
	}

	public static PtyPair open() throws IOException {
		Set<String> before = new HashSet<>(Arrays.asList(new File("/dev/pts").list()));
		SerialConnection master = PlatformPortProvider.getInstance().openPort("/dev/ptmx", PortType.RS232, "test", 0);
		for (String name : new File("/dev/pts").list()) {
			if (!before.contains(name)) {
				return new PtyPair(master, "/dev/pts/" + name);
			}
		}
		master.close();
		throw new IOException("no pty slave appeared");
	}
}
