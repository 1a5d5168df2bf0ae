/*
 * Base for port libraries that records which port types a library supports and answers type and
 * availability queries from that set.
 */
package nl.gallafen.communication.serial;

import app.util.ImmutableSet;
import app.util.SynchronizedList;

/**
 * Basic implementation of a serial port driver.
 */
public abstract class AbstractSerialPortType implements PortLibrary {
	private final ImmutableSet<PortType> types;
	private final SynchronizedList<Object> listeners;

	protected AbstractSerialPortType(PortType... types) {
		this.types = ImmutableSet.copyOfArray(types);
		this.listeners = SynchronizedList.empty();
	}

	@Override
	public boolean isPortAvailable(String id) {
		// An id is refused only when it starts with '@' and contains a ':'. "@a:1" is refused,
		// while "COM3" and "@x" are accepted.
		return !id.startsWith("@") || id.indexOf(':') <= 0;
	}

	public final boolean supportsType(PortType type) {
		return types.contains(type);
	}

	@Override
	public final ImmutableSet<PortType> getSupportedTypes() {
		return types;
	}
}
