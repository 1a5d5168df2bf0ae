/*
 * Drives a DTC turntable through a whole layout. A TurntableDescriptor is pointed at the serial
 * server's DTC device, a turntable element on address 1 is bound to it, and the layout connects.
 * Applying a new step sends a TURN. The device stores the position it received in turnedTo and
 * replies with a CHANGE, which must come back as the element's step. The serial provider's entries
 * are closed in finally, even when an assertion fails.
 */
package app.dtc.turntable;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import accessory.RailLayout;
import app.railway.control.AddressChain;
import app.railway.control.ControlType;
import app.railway.control.DecoderProtocol;
import app.railway.control.Turntable;
import app.railway.control.TurntablePosition;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;
import nl.gallafen.communication.serial.network.NetworkProvider;
import stubs.serial.SerialDevice;
import stubs.serial.SerialServer;

/**
 * A DTC turntable interface on a layout (through the network serial server on 127.0.0.1) turns
 * the layout's turntable to a track: the TURN goes to the device, whose end-state report sets the
 * turntable's position.
 */
public class TurntableDriverTest {
	/** Position the stand-in was last turned to (interface positions are 1-based); 0 before. */
	private static volatile int turnedTo;

	/**
	 * Stand-in DTC interface: acknowledges every request with its code; STATUS reports the end
	 * state at the current position, TURN first reports the end state (CHANGE) at the new one.
	 */
	private static final class Dtc implements SerialDevice {
		private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
		/**
		 * Position the STATUS reply reports; starts at 1.
		 */
		private int position = 1;

		@Override
		public void received(byte[] data, Line line) throws IOException {
			pending.write(data);
			byte[] buf = pending.toByteArray();
			// Same framing as the device reads it: 4 fixed bytes plus the length at index 2;
			// incomplete frames stay in pending.
			while (buf.length >= 4 && buf.length >= 4 + buf[2]) {
				int len = 4 + buf[2];
				MessageType type = MessageType.fromCode(buf[1]);
				if (type == MessageType.TURN) {
					// Sets both the instance position, for later STATUS replies, and the static
					// turnedTo the test thread polls.
					position = turnedTo = buf[4];
					line.send(DtcMessage.create(0xC1, MessageType.CHANGE, 0, position).toByteArray());
					line.send(DtcMessage.create(0xC1, type).toByteArray());
				} else if (type == MessageType.STATUS) {
					// STATUS answers with the current position; any other code is echoed without
					// data.
					line.send(DtcMessage.create(0xC1, type, 0, position).toByteArray());
				} else {
					line.send(DtcMessage.create(0xC1, type).toByteArray());
				}
				pending.reset();
				pending.write(buf, len, buf.length - len);
				buf = pending.toByteArray();
			}
		}
	}

	/**
	 * Polls every 20 ms. The condition is tested before each deadline check, so a value that turns
	 * true during the last sleep still counts.
	 */
	private static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	@Test
	public void turnsTheTurntableToATrack() throws Exception {
		try (SerialServer server = new SerialServer().addDevice("DTC", Dtc::new)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			TurntableDescriptor dtc = new TurntableDescriptor();
			dtc.applySettings(SerialSettings.create("@127.0.0.1:DTC", PortType.RS232, BaudRate.BAUD_19200,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS));
			layout.getPlan().filter(Collections.singletonList(dtc));
			// The turntable starts at step 0.
			Turntable turntable = layout.getRouteController().createLevelCrossing("T1", "",
					TurntablePosition.of(0, true), DecoderProtocol.UNKNOWN);
			turntable.setAddressChain(AddressChain.of(1));
			turntable.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, dtc));
			assertTrue(layout.getRouteController().canAdd(turntable));
			layout.connect();
			// Up to 3 s for the interface to become active before a turn is requested.
			assertTrue(within(3000, dtc::isActive));

			// track 6 of the 48 is interface position 7
			turntable.applyState(turntable.getState().withStep(6));
			// Both effects must show: the device got position 7, and the CHANGE reply set the
			// layout's step to 6.
			assertTrue(within(3000, () -> turnedTo == 7));
			assertTrue(within(3000, () -> turntable.getState().getStep() == 6));
			dtc.close();
		} finally {
			NetworkProvider.getInstance().closeEntries();
		}
	}
}
