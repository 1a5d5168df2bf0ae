/*
 * Checks a Selectrix system end to end against a stub served by the network serial server. The
 * system and an empty layout with a feedback, a loco and a turnout are wired up, and each result
 * is read from the stub's channel bytes. The order matters: the settings and plan filter come
 * before items are targeted, and the layout connects before anything is asserted. Every
 * device-side effect is polled through waitFor because the driver works on its own threads.
 */
package app.control.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.function.BooleanSupplier;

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
import stubs.devices.SlxInterface;
import stubs.serial.SerialServer;
import train.net.protocol.SelectrixAddress;

/**
 * A SELECTRIX interface on a layout, through the network serial server on 127.0.0.1 to the
 * one-bus Selectrix stand-in: loco 3's channel gets its speed byte, turnout 5 sets bit 4 of
 * channel 1, and a bit set on the bus, read by the event timer, turns its feedback on.
 */
public class SelectrixDeviceTest {

	/**
	 * Polls up to 60 times, 50 ms apart (about three seconds), then reads the condition once more
	 * so a success on the last round still counts. It never throws on timeout; the caller asserts
	 * the returned value.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	@Test
	public void drivesSwitchesAndReportsFeedback() throws Exception {
		SlxInterface device = SlxInterface.plain();
		// The device is built before the server so the supplier hands out the same stub the
		// assertions read. Try-with-resources closes the server even when an assertion fails.
		try (SerialServer server = new SerialServer().addDevice("SX", () -> device)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			SelectrixSystem sx = new SelectrixSystem();
			sx.applySettings(SerialSettings.create("@127.0.0.1:SX", PortType.RS232, BaudRate.BAUD_9600,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.NONE));
			layout.getPlan().filter(Collections.singletonList(sx));
			// channel 10, bit 2: the high byte of feedback module 5
			RollingStock sensor = layout.getTurntable().createAccessory("F75", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, sx));
			sensor.setAssignment(Address.single(75));
			assertTrue(layout.getTurntable().canAdd(sensor));
			Locomotive2 loco = LocoChecks.addLoco(layout, sx, SelectrixAddress.PLAIN);
			layout.connect();
			assertTrue(waitFor(sx::isActive));
			// Being active is not enough on its own: the loco and turnout checks would race the
			// start-up, so the test also waits for the settings code to reach 100.
			assertTrue(waitFor(() -> sx.getSettings().getCode() == 100)); // its start-up has run

			// loco 3's channel: bits 0-4 the speed, bit 5 backward, bit 7 F1
			LocoChecks.check(loco, () -> device.get(0, 3) & 31, () -> (device.get(0, 3) & 0x20) == 0,
					() -> (device.get(0, 3) & 0x80) != 0);

			TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, sx));
			turnout.setAddressChain(AddressChain.of(5));
			layout.getRouteController().add(turnout);
			turnout.applyState(TurnoutState.DIVERGING);
			// The wait only proves that something was written to channel 1. The exact check then
			// requires 0x10, which is bit 4 alone, so turnout 5 may touch no other bit of that
			// channel.
			assertTrue(waitFor(() -> device.get(0, 1) != 0));
			assertEquals(0x10, device.get(0, 1));

			// Writing 0x04, which is bit 2, into channel 10 is the only thing that can switch the
			// sensor on. The layout sees it only after the event timer reads the bus, hence the
			// wait.
			device.set(0, 10, 0x04);
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			sx.close();
		} finally {
			// Releases the network provider's entries whatever the outcome, including when the
			// server itself fails to start.
			NetworkProvider.getInstance().closeEntries();
		}
	}
}
