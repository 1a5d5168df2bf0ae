/*
 * Runs one end-to-end scenario against the 6050 stub, served by the network serial server at 2400
 * baud with two stop bits. The interface and an empty layout with a feedback and a loco are wired
 * up and connected. Loco checks rebuild step, direction and F1 from the value pairs the stub
 * records, and turnout 5 is checked by awaiting its pair. Feedback comes from a module word set on
 * the stub, which the interface must poll for the sensor to turn on.
 */
package app.control.modules;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import org.junit.Test;

import accessory.RailLayout;
import app.control.LocoChecks;
import app.railway.control.Address;
import app.railway.control.AddressChain;
import app.railway.control.ControlType;
import app.railway.control.FeedbackType;
import app.railway.control.Locomotive2;
import app.railway.control.RollingStock;
import app.railway.control.TrackElement;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;
import nl.gallafen.communication.serial.network.NetworkProvider;
import stubs.devices.Marklin6050;
import stubs.serial.SerialServer;
import train.net.protocol.MotorolaAddress;

/**
 * A MARKLIN (6050) interface on a layout, through the network serial server on 127.0.0.1 to the
 * 6050 stand-in: locomotive 3 gets a speed byte and its address, turnout 5 the red/green code
 * (33/34) and its address, and the polled S88 module 1 reports input 3 as occupied.
 */
public class Marklin6050DeviceTest {

	/**
	 * Polls up to 60 times, 50 ms apart, then reads the condition once more.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/** The last pair to loco 3 whose first byte matches, or null. */
	private static int[] last(Marklin6050 device, IntPredicate first) {
		// Scans every recorded command and keeps the last match, so a later command always wins.
		// Only two-value commands whose second value is 3 are considered.
		int[] found = null;
		for (int[] c : device.commands) {
			if (c.length == 2 && c[1] == 3 && first.test(c[0])) {
				found = c;
			}
		}
		return found;
	}

	@Test
	public void drivesSwitchesAndReportsFeedback() throws Exception {
		Marklin6050 device = new Marklin6050();
		try (SerialServer server = new SerialServer().addDevice("6050", () -> device)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			SerialCanDevice marklin = new SerialCanDevice();
			marklin.applySettings(SerialSettings.create("@127.0.0.1:6050", PortType.RS232, BaudRate.BAUD_2400,
					DataBits.DATA_8, StopBits.TWO_BITS, Parity.NONE, FlowControl.RTS_CTS));
			layout.getPlan().filter(Collections.singletonList(marklin));
			RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, marklin));
			sensor.setAssignment(Address.single(3));
			assertTrue(layout.getTurntable().canAdd(sensor));
			Locomotive2 loco = LocoChecks.addLoco(layout, marklin, MotorolaAddress.DEFAULT_ADDRESS);
			layout.connect();
			assertTrue(waitFor(marklin::isActive));

			// the last speed pair to loco 3 (15: reverse), forward while the reverses are even, and
			// the last F1-F4 pair (64 | bits)
			LocoChecks.check(loco, () -> {
				// First values below 32 are speed pairs. Low nibble 15 is the reverse code, so it
				// is excluded here and the last real speed is taken.
				int[] c = last(device, x -> x < 32 && (x & 15) != 15);
				// The low four bits give the step, 0 to 14.
				return c == null ? -1 : c[0] & 15;
			}, () -> device.commands.stream().filter(c -> c.length == 2 && c[1] == 3 && c[0] < 32 && (c[0] & 15) == 15)
					.count() % 2 == 0, () -> {
				// F1-F4 pairs have high nibble 4, that is 64 plus the function bits, and bit 0 is
				// read as F1.
				int[] c = last(device, x -> (x & 0xF0) == 64);
				return c != null && (c[0] & 1) != 0;
			});


			TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, marklin));
			turnout.setAddressChain(AddressChain.of(5));
			layout.getRouteController().add(turnout);
			turnout.applyState(TurnoutState.DIVERGING);
			// Waits for a pair sent to address 5 whose first value is 33 or 34, so either code
			// passes and the throw direction is not checked.
			assertNotNull(device.awaitPair(5, first -> first == 33 || first == 34));

			// In the 16-bit module word, input 1 is bit 15, so input 3 is bit 13, which is 0x2000.
			device.setModule(1, 0x2000); // module 1, input 3 (input 1 is the top bit)
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			marklin.close();
		} finally {
			// Releases the network provider's entries whatever the outcome.
			NetworkProvider.getInstance().closeEntries();
		}
	}
}
