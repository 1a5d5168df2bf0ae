/*
 * Opens a control link over a serial port from the registered port library, using settings kept
 * under Property.SERIAL. openPort opens the port with the current settings and timeout, configures
 * it, writes the prefix byte, connects, wraps its streams and activates a new session. If any of
 * those steps throws, the new port is closed and the error rethrown, with any close failure
 * attached as suppressed. shutdown then releases the port through closeFallback, even when the
 * inherited shutdown throws.
 */
package app.control;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import nl.gallafen.communication.serial.PortLibrary;
import nl.gallafen.communication.serial.PortLibraryRegistry;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.SerialSettings;

/**
 * Base class for UARTs and the like.
 */
public abstract class SerialConnection extends BaseConnection {
	private nl.gallafen.communication.serial.SerialConnection port;
	private final int bufferSize;
	private final PortLibrary portFactory;
	private final Set<ConfigKey> options;
	protected SerialConnection(final int bufferSize,
			final SerialSettings defaultSettings, final ConfigKey... options) {
		putRawProperty(Property.SERIAL, defaultSettings);
		this.bufferSize = bufferSize;
		portFactory = PortLibraryRegistry.getLibrary();
		// Copied into an EnumSet and then wrapped read-only, so duplicate options collapse and
		// later changes to the caller's array have no effect.
		final Set<ConfigKey> options2 = EnumSet.noneOf(ConfigKey.class);
		for (final ConfigKey option : options) {
			options2.add(option);
		}
		this.options = Collections.unmodifiableSet(options2);
	}
	protected SerialConnection(final SerialSettings defaultSettings,
			final ConfigKey... options) {
		this(1024, defaultSettings, options);
	}
	private void openPort() throws IOException {
		// portFactory is null when the registry returned no library, so the failure surfaces here
		// rather than in the constructor.
		if (portFactory == null) {
			throw new IOException("No serial port extension for Java installed");
		}
		final SerialSettings settings = getSettings2();
		final nl.gallafen.communication.serial.SerialConnection newPort = portFactory
				.openPort(settings.getPortName(), settings.getType(), getType()
						.name(), getTimeout());
		try {
			newPort.configure(settings.getBaudRate(), settings.getDataBits(),
					settings.getStopBits(), settings.getParity(),
					settings.getFlowControl());
			newPort.write(getPrefixByte());
			newPort.connect();
			final StreamPair pair = StreamPair.createForSerial(newPort, bufferSize,
					1024);
			setActive(getResponseHandler().createInterface(pair));
		} catch (final Throwable t) {
			try {
				newPort.close();
			} catch (final Throwable t2) {
				t.addSuppressed(t2);
			}
			throw t;
		}
		// The port is recorded only after every step above succeeded, so a failed open leaves the
		// previous field value in place.
		synchronized (this) {
			port = newPort;
		}
	}
	private synchronized nl.gallafen.communication.serial.SerialConnection currentPort() {
		return port;
	}
	@Override
	public final void disconnectPort() throws IOException {
		final nl.gallafen.communication.serial.SerialConnection port = currentPort();
		// Passes true when no port is held, or when the held port can no longer send.
		shutdown(port == null || !port.canSend());
	}
	/**
	 * Only updates the stored property; openPort reads the settings when it opens, and this method
	 * does not touch an already open port.
	 */
	public final void applySettings(final SerialSettings settings) {
		updateProperty(Property.SERIAL, settings);
	}
	@Override
	public final void connect() throws IOException {
		if (isActive()) {
			disconnectPort();
		}
		openPort();
		super.connect();
	}
	@Override
	public final void shutdown(final boolean disconnect) throws IOException {
		try {
			super.shutdown(disconnect);
		} finally {
			closeFallback();
		}
	}
	protected final void closeFallback() throws IOException {
		final nl.gallafen.communication.serial.SerialConnection port;
		// The field is taken and cleared under the lock but closed outside it, so a second call
		// finds null and does nothing.
		synchronized (this) {
			port = this.port;
			this.port = null;
		}
		if (port != null) {
			port.close();
		}
	}
	public final SerialSettings getSettings2() {
		return getPropertyAs(Property.SERIAL, SerialSettings.class);
	}
	/**
	 * Subclasses can override this to return a byte that openPort writes to the port before
	 * connecting.
	 */
	protected Byte getPrefixByte() {
		return null;
	}
}
