/*
 * Accessory controller for the Müt interface that sends and receives all bus traffic through one
 * MuetFeedbackReader. Incoming messages and function channel reads both end in sendDeviceData,
 * which stores each value on the matching bus. Automatic feedback is switched on in initFeedbacks
 * and off again when the queue is cleared. The accessory and feedback bus indexes choose the main
 * and default bus; a negative index leaves that bus null.
 */
package muet;

import app.control.StreamPair;
import app.control.accessory.AccessoryController;
import app.control.accessory.SelectrixBus;
import app.railway.control.InterfaceOption;
import app.railway.control.Locomotive;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MuetController extends AccessoryController {

	private static Logger log = Logger.getLogger(MuetController.class.getName());

	/**
	 * The index of the bus used for accessory messages, negative if none.
	 */
	private final int accessoryBus;

	/**
	 * The index of the bus on which feedback messages are received, negative if none.
	 */
	private final int feedbackBus;

	private final MuetConnection feedbackReader;

	protected MuetController(StreamPair streams, MuetConfig config,
		int firstFeedbackAddress, int lastFeedbackAddress,
		int... busses) {
		super(config, firstFeedbackAddress, lastFeedbackAddress, busses);
		this.accessoryBus = config.getListener();
		this.feedbackBus = config.getCurrentState();
		config.getHandler();

		int busCount = busCount();
		feedbackReader = new MuetFeedbackReader(this, streams, config, busCount);
	}

	@Override
	protected void initializeDevices() {
		feedbackReader.closeOnce();
	}

	@Override
	protected void updateAccessories() {
		if (isAllowed(InterfaceOption.INIT_ACCESSORIES)) {
			sleep(initAccessories());
		}
	}

	@Override
	protected void initLocomotives() throws IOException {
		feedbackReader.flushInput();
	}

	@Override
	protected void initFeedbacks() throws IOException {
		setAutoFeedback(true);
	}

	@Override
	protected void clearQueue() {
		try {
			// If switching feedback off fails, only a warning is logged, and the finally block
			// still clears the queue.
			setAutoFeedback(false);
		} catch (IOException ex) {
			log.warning("Could not disable automatic feedback");
		} finally {
			super.clearQueue();
		}
	}

	@Override
	protected final SelectrixBus mainBus() {
		int index = accessoryBus;
		return index < 0 ? null : busAt(index);
	}

	@Override
	protected final SelectrixBus defaultBus() {
		int index = feedbackBus;
		return index < 0 ? null : busAt(index);
	}

	@Override
	protected void writeFunctionChannel(SelectrixBus bus, int address) throws IOException {
		int busNumber = bus.getBusNumber();
		MuetMessage message = feedbackReader.read(busNumber, address);
		// read returns null on timeout, and then nothing is applied.
		if (message != null) {
			sendDeviceData(message);
		}
	}

	protected final void sendDeviceData(MuetMessage message) {
		// A message whose bus index has no configured bus is only logged.
		SelectrixBus bus = busAt(message.getBus());
		if (bus != null) {
			applyValue(bus, message.getAddress(), message.getValue());
			if (log.isLoggable(Level.FINER)) log.finer("Event: " + message);
		} else if (log.isLoggable(Level.FINE)) {
			log.finer("Event on unused bus: " + message);
		}
	}

	@Override
	protected boolean handleBroadcast(SelectrixBus bus, int address, int value) {
		// Addresses 127 and 109 carry the power value on any bus; returning true tells the caller
		// the value was handled here.
		if (address == 127 || address == 109) {
			setPower(value);
			return true;
		} else {
			return false;
		}
	}

	protected void setAutoFeedback(boolean active) throws IOException {
		if (!active) {
			feedbackReader.writeValue(0, 113, 0);
		}
		int cmd = active ? 4 : 5;
		// Each bus, from the last down to 0, gets a message at address 113 with 4 to enable or 5
		// to disable, then 0, then a range capped at 111, so a bus of size 128 gets 111.
		for (int i = busCount() - 1; i >= 0; i--) {
			int range = Math.min(busAt(i).getSize(), 111);
			feedbackReader.send(MuetMessage.ofValues(i, 113, cmd, 0, range));
		}
		if (active) {
			// A 1 is written to address 113 on bus 0 only after every bus has been set up.
			feedbackReader.writeValue(0, 113, active ? 1 : 0);
		}
	}

	@Override
	protected boolean writeAccessory(SelectrixBus bus, int address, int value) throws IOException {
		int busNumber = bus.getBusNumber();
		feedbackReader.writeValue(busNumber, address, value);
		// The local bus copy is updated right after sending, without waiting for feedback.
		bus.setValue(address, value);
		return true;
	}

	@Override
	protected final boolean isSpeedStepSupported(Locomotive loco) {
		return false;
	}
}
