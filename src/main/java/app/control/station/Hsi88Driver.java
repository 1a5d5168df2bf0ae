/*
 * Drives a device that only reports feedback. Hsi88Channel reads messages on its own thread and
 * passes each non-null one to handleMessage. There, module reports become one setFunctionValue
 * call per module entry. Start-up flushes input, asks for the version and writes the three chain
 * counts from the settings. initFeedbacks and setTimeout then ask for a full report. Locomotive
 * and power commands do nothing, and the locomotive ones return false.
 */
package app.control.station;

import app.control.AbstractDecoderController;
import app.control.ErrorListener;
import app.control.LocSpeedInfo;
import app.control.ReadingChannel;
import app.control.StreamPair;
import app.control.SwitchData;
import app.railway.control.BitVector;
import app.railway.control.Locomotive;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Session of an HSI-88 feedback interface. The device takes one-letter commands ended by CR:
 * 's' with the module counts of its left, middle and right chain, 'm' for a report of all
 * modules, 'v' for its version. It reports changed modules by itself with 'i' messages; every
 * report sets the 16 inputs of each module it names.
 */
public final class Hsi88Driver extends AbstractDecoderController<SwitchData> {

	private static final Logger logger = Logger.getLogger(Hsi88Driver.class.getName());

	private final Hsi88Channel channel;
	private final DeviceNumberSetting settings;

	public Hsi88Driver(StreamPair streams, DeviceNumberSetting settings) {
		super(settings, 0, 0);
		this.settings = settings;
		this.channel = new Hsi88Channel(this, streams, settings);
	}

	/**
	 * Handles a message read from the device.
	 */
	void handleMessage(Hsi88Message message) {
		switch (message.getCommand()) {
		case 'm':
		case 'i': {
			// getModuleCount caps the entries at the bytes actually present, so a truncated report
			// updates only its complete entries.
			final int count = message.getModuleCount();
			for (int i = 0; i < count; i++) {
				setFunctionValue(message.getModule(i), message.getInputs(i));
			}
			break;
		}
		case 's':
			if (logger.isLoggable(Level.CONFIG)) {
				logger.config("HSI-88 modules: " + message.getValue());
			}
			break;
		case 'v':
		case 'V':
			// Both letters reach sendText; getText keeps the letter only for 'V'.
			sendText(message.getText());
			break;
		case 't':
			// Terminal mode sends text instead of binary reports, so it is switched off again.
			if (message.getValue() != 0) {
				channel.write(Hsi88Message.of('t'));
			}
			break;
		default:
			logger.fine("Unhandled message: " + message);
		}
	}

	@Override
	protected void initializeDevices() {
		channel.closeOnce();
	}

	/**
	 * Starts reading, asks for the version and sets the module counts of the three chains.
	 */
	@Override
	protected void initLocomotives() throws IOException {
		channel.flushInput();
		channel.write(Hsi88Message.of('v'));
		final Feedback modules = settings.getState();
		// The three chain counts are the first three bytes of the setting's state: left, middle
		// and right.
		channel.write(Hsi88Message.of('s', modules.getByte(0), modules.getByte(1), modules.getByte(2)));
	}

	/**
	 * Asks for a report of all modules.
	 */
	@Override
	protected void initFeedbacks() throws IOException {
		channel.write(Hsi88Message.of('m'));
	}

	@Override
	public void setTimeout(int module) throws IOException {
		// The device reports all modules at once.
		channel.write(Hsi88Message.of('m'));
	}

	@Override
	protected boolean setSpeedStep(LocSpeedInfo msg, int value) {
		// No locomotive commands are served, so nothing is sent and false is returned.
		return false;
	}

	@Override
	protected boolean setFunctionGroup(Locomotive loc, int grp, BitVector vec, int ptr) {
		return false;
	}

	@Override
	public void flush() {
		// The device has no track power to switch.
	}

	@Override
	public void stop() {
		// The device has no track power to switch.
	}

	/**
	 * Reads the device messages on its own thread and writes the requests, each ended by CR.
	 */
	private static final class Hsi88Channel extends ReadingChannel<Hsi88Message> {

		private final Hsi88Driver owner;
		private final MessageReader reader;

		Hsi88Channel(Hsi88Driver owner, StreamPair streams, ErrorListener listener) {
			super("HSI-88", streams, listener);
			this.owner = owner;
			this.reader = new MessageReader(streams.getInput());
		}

		void write(Hsi88Message message) {
			// Every request is ended by CR.
			write(message, '\r');
		}

		@Override
		protected Hsi88Message next() {
			return reader.get();
		}

		@Override
		protected void handleMessage(Hsi88Message message) {
			// The reader can give null, which is skipped here.
			if (message != null) {
				owner.handleMessage(message);
			}
		}
	}
}
