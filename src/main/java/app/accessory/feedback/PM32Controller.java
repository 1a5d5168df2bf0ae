/*
 * Controller for a PM32 bus. Outgoing switch commands become PM32 requests queued per module, and
 * OM32 requests from the dispatcher are written to the same stream through the same protocol.
 * Replies come back through PM32Forwarder into dispatch, where switch events are mapped back to an
 * address and passed to every enabled controller on that address's route chain. initLocomotives
 * must run after the stream is open, because it broadcasts the pulse duration derived from the
 * layout's switch time. Pulsed or unaddressed accessories use the inherited decoder path.
 * Output-only ones go through the dispatcher. Locomotive control is not supported.
 */
package app.accessory.feedback;

import app.control.AbstractDecoderController;
import app.control.LocSpeedInfo;
import app.control.Outcome;
import app.control.StreamPair;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.AccessoryState3;
import app.railway.control.AccessoryState4;
import app.railway.control.Address2;
import app.railway.control.BitVector;
import app.railway.control.ChainNode;
import app.railway.control.Controller;
import app.railway.control.FunctionNode;
import app.railway.control.InterlockingService;
import app.railway.control.Locomotive;
import app.railway.control.NoState;
import app.railway.control.StateValue;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PM32Controller.java
 */
public final class PM32Controller extends AbstractDecoderController<ModuleCommand> {

	private static Logger log10 = Logger.getLogger(PM32Controller.class.getName());

	private final PM32BaseProtocol protocol;
	private final Oc32Dispatcher accessories;
	/**
	 * Always false, so received events are always handled and writeAccessory reports NOTIFIED.
	 */
	private final boolean ignoreEvents = false;

	public PM32Controller(StreamPair streams, PM32Factory factory) {
		super(factory, 0, 512);
		factory.clear();
		// The factory's value is passed to the protocol as its interval; sendTwice is fixed to
		// true.
		final int interval = factory.getListener();
		protocol = new PM32Forwarder(this, streams, factory, interval, true);
		final InterlockingService interlocking = factory.getSettings().getRouteController();
		// Uses the protocol as its sender, so OM32 requests share the PM32 serial line.
		accessories = new Oc32Dispatcher(interlocking, protocol);
	}

	private void logModules() {
		sendText("PM32 modules=" + protocol.getModuleCount());
	}

	/**
	 * Logs and handles a switch message.
	 * @param message the message
	 */
	private void handleAccessory(PM32Message message) {
		// The inverse of createAccessoryState: module 2 with value 5 gives address 2 * 64 + 5 + 1
		// = 134.
		final int address = message.getModule() * 64 + message.getValueAt(0) + 1;
		// Any opcode other than SWITCH_RED is read as green; dispatch only calls this for the two
		// switch opcodes.
		final AccessoryState3 state = message.getOpcode() == PM32Opcode.SWITCH_RED ? AccessoryState3.RED : AccessoryState3.GREEN;
        if(log10.isLoggable(Level.FINE)) {
            log10.fine("Accessory " + address + " -> " + state);
        }
		if (!ignoreEvents) {
			// Walks the linked route nodes for this address and state; each enabled controller
			// resolves its own value, and NoState.NO means it has nothing to send.
			for (ChainNode field = getRouteAt(address, state); field != null; field = (FunctionNode) field.getNext()) {
				final Controller controller = (Controller) field.getItem();
				if (controller.isEnabled()) {
					final StateValue value = controller.resolveState(address, state, false);
					if (value != NoState.NO)
						sendToController(controller, value);
				}
			}
		}
	}

	void dispatch(PM32Message event) {
		switch (event.getOpcode()) {
			case SWITCH_RED:
			case SWITCH_GREEN:
				handleAccessory(event);
				break;
			default:
				log10.fine("Event: " + event);
				break;
		}
	}

	@Override
	protected void initializeDevices() {
		accessories.stop();
		// Stops the dispatcher before the protocol is closed.
		protocol.closeOnce();
	}

	@Override
	protected void initLocomotives() throws IOException {
		// Discards pending input before the broadcast. Example: a 200 ms switch time gives 12
		// sixtieths.
		protocol.flushInput();
		// convert the switch time in milliseconds to units of 1/60 second
		int pulseDuration = getLayout().getSwitchTime() * 60 / 1000;
		protocol.broadcast(new PM32Request(PM32Opcode.PULSE_DURATION, pulseDuration));
		logModules();
	}

	@Override
	protected void initFeedbacks() {
	}

	@Override
	protected Outcome writeAccessory(ModuleCommand source, boolean on) {
		// Only the on state sends a command; off sends nothing and still returns the same outcome.
		if (on) {
			protocol.sendToModule(source.getModule(), new PM32Request(source.getOpcode(), source.getNumber(), source.getPeriod()));
		}
		return ignoreEvents ? Outcome.SUCCEEDED : Outcome.NOTIFIED;
	}

	@Override
	protected ModuleCommand createAccessoryState(Address2 address, int time, Controller accessory) {
		// Addresses wrap every 512. Address 134 gives module 2 and output 5, and address 513 gives
		// module 0 and output 0 again.
		final int offset = address.getNumber() - 1;
		final int module = (offset & 511) / 64;
		final int output = (offset & 511) % 64;
		final PM32Opcode type = address.getDirection().isRed() ? PM32Opcode.SWITCH_RED : PM32Opcode.SWITCH_GREEN;
		int pulseDuration = time * 60 / 1000;
		return new ModuleCommand(module, type, output, pulseDuration);
	}

	/**
	 * {@inheritDoc}
	 *
	 * Only accessories are connected on the PM32.
	 */
	@Override
	public void sendPacketWithDataAndRetry(Controller accessory, StateValue value, int time) {
		final AccessoryDeviceType deviceType = accessory.getDeviceType();
		// check if accessory is addressed with known address
		if (deviceType.isPulsed() || accessory.getAddress() == null) {
			super.sendPacketWithDataAndRetry(accessory, value, time);
		}
		else {
			if (deviceType.isOutputOnly()) {
				if (accessories.process(accessory, value, time) && accessory.getOptions().contains(AccessoryState4.ADDR_DUPLICATE)) {
					sendToController(accessory, value);
				}
			}
		}
	}

	@Override
	protected boolean setSpeedStep(LocSpeedInfo locomotive, int step) {
		return false;
	}

	@Override
	protected boolean setFunctionGroup(Locomotive locomotive, int group, BitVector bits, int offset) {
		return false;
	}

	@Override
	protected int getDelay(int index) {
		// Same 64-address grouping as the module mapping: addresses 1..64 give 0.
		return (index - 1) / 64;
	}
}
