/*
 * Stands in for a command station without hardware. Each command sleeps a short fixed time and
 * then, where needed, updates state through base-class methods instead of sending anything. Power
 * on and off go straight to dispatch, accessory values are applied through sendToController and
 * then passed along the accessory's address chain, and booster states are stored in the layout
 * model. The closed flag is set by close() and getInput() and cleared by getOutput().
 */
package app.control;

import app.railway.control.AddressChain;
import app.railway.control.BitVector;
import app.railway.control.Block2;
import app.railway.control.BoosterStatus;
import app.railway.control.ConfigurationCommand;
import app.railway.control.Controller;
import app.railway.control.Direction;
import app.railway.control.ElementId;
import app.railway.control.Locomotive;
import app.railway.control.Reservation;
import app.railway.control.StateValue;
import app.railway.control.TrackPosition;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DemoController extends LocoBaseController {
	
	private static Logger log4 = Logger.getLogger(DemoConnection.class.getName());

	/**
	 * Simulated delays in milliseconds, which pause passes to Thread.sleep.
	 */
	private final long goDelay = 350;
	private final long responseDelay = 20;
	private final long identifyDelay = 20;
	private final long releaseDelay = 20;
	private final long updateDelay = 20;
	private final long pauseDelay = 20;

	/**
	 * Volatile, so a flag set by one thread is seen by isClosed on another.
	 */
	private volatile boolean closed;
	
	public DemoController(DecoderController s) {
		super(s);
		closed = false;
	}

	/**
	 * An interrupt cuts the sleep short and is logged with the action's name. The thread's
	 * interrupt flag is set again, so callers further up can still see it.
	 */
	private void pause(long timeout, String message) {
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
			log4.severe(message + " interrupted.");
			Thread.currentThread().interrupt();
		}
		
	}

	/**
	 * Reports power GO at once, with no simulated delay.
	 */
	@Override
	public void flush() {
		dispatch(PowerState.GO);
	}
	
	@Override
	public void getInput() {
		// Sets the same flag as close(); getOutput() clears it again.
		closed = true;
	}

	/**
	 * The timeout value is ignored; the call only waits the response delay.
	 */
	@Override
	public void setTimeout(int timeout) {
		pause(responseDelay, "Check feedback module");
	}
	
	@Override
	public void setAddressState(ElementId address, boolean closedState) {
		pause(identifyDelay, "Identify");
	}
	
	@Override
	public void sendMessage(Locomotive loco) {
		pause(releaseDelay, "Release vehicle");
		if (log4.isLoggable(Level.INFO)) {
			log4.info("Release vehicle with address " + loco.getAssignment());
		}
	}

	@Override
	public void sendMessageWithCount(Locomotive loco, int repeat, Direction dir) {
		pause(updateDelay, "Set vehicle");
		setItemValueMode(loco, repeat, dir);
	}

	@Override
	public void sendMessageWithFlag(Locomotive loco, int bit, boolean on) {
		pause(updateDelay, "Set vehicle function");
		setItemFlag(loco, bit, on);
	}
		
	@Override
	public void sendRequest(Locomotive loco, TrackPosition value, ConfigurationCommand command) {
		pause(responseDelay, "Set vehicle configuration");
	}

	@Override
	public void sendMessageWithHandler(Locomotive loco, BitVector group) {
		pause(updateDelay, "Set vehicle functions");
		setItemPosition(loco, group);
	}
	
	@Override
	public void sendPacket(Controller accessory) {
		pause(pauseDelay, "Get accessory");
	}

	@Override
	public void sendPacketWithOptions(Controller accessory, Reservation options) {
		pause(updateDelay, "Set switch reservation");
	}
	
	@Override
	public void sendPacketRequest(Controller accessoryDecoder, TrackPosition value, ConfigurationCommand command) {
		pause(responseDelay, "Set accessory configuration");
	}

	@Override
	public void sendPacketWithData(Controller accessory, StateValue value) {
		// The accessory gets the value through sendToController, whatever its device type. Then
		// every address in the chain is applied, in chain order, to the other accessories on it. A
		// null chain applies nothing.
		sendToController(accessory, value);
		for (AddressChain chain = accessory.addressChainFor(value); chain != null; chain = chain.getNext()) {
			propagateToSiblings(accessory, chain.getAddress());
		}
	}
	
	/**
	 * The accessory's value is removed first. If sensorId is positive, sensorId more milliseconds
	 * are waited and the value is applied again through sendPacketWithData; for example, sensorId
	 * 200 gives 20 + 200 ms before it is reapplied. A sensorId of 0 or less ends after the first
	 * wait.
	 */
	@Override
	public void sendPacketWithDataAndRetry(Controller accessory, StateValue value, int sensorId) {
		removeFromController(accessory, value);
		pause(responseDelay, "Set switch state");
		if (sensorId > 0) {
			pause(sensorId, "Wait switch delay");
			sendPacketWithData(accessory, value);
		}
	}

	/**
	 * After the delay, the booster state is written straight into the layout model for the block.
	 */
	@Override
	public void sendConfiguration(Block2 block,	BoosterStatus detectorState) {
		pause(updateDelay, "Set booster");
		getGameState().getLayoutModel().putRecordTarget(block, detectorState);
	}

	@Override
	public void getOutput() {
		closed = false;
	}
		
	@Override
	public void cancelMessage(Locomotive loco) {
		pause(pauseDelay, "Get vehicle");
	}

	@Override
	public void cancelMessageAt(Locomotive loco, int speedValue) {
		pause(updateDelay, "Set vehicle speed");
		updateItem(loco, speedValue);
	}

	@Override
	public void cancelMessageFor(Locomotive loco, Direction direction) {
		pause(updateDelay, "Set vehicle direction");
		updateItemMode(loco, direction);
	}
	
	/**
	 * Only the flag changes; no resource is released.
	 */
	@Override
	public void close() {
		closed = true;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void stop() {
		dispatch(PowerState.STOP);
	}

}
