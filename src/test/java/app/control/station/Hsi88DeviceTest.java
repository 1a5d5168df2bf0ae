/*
 * Checks that an Hsi88Device, opened through a SerialServer on loopback to an Hsi88Interface,
 * queries the interface and maps a changed input to the occupancy sensor at address 3. The
 * interface records each command string it receives; the test waits for "m", then checks that "v"
 * and "s" were sent as well. Finally it pushes an input report and waits for the sensor to turn
 * on.
 */
package app.control.station;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import accessory.RailLayout;
import app.railway.control.Address;
import app.railway.control.ControlType;
import app.railway.control.FeedbackType;
import app.railway.control.RollingStock;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;
import nl.gallafen.communication.serial.network.NetworkProvider;
import stubs.devices.Hsi88Interface;
import stubs.serial.SerialServer;

/**
 * An HSI88 interface on a layout opens its port through the network serial server on 127.0.0.1,
 * asks the version, sets the module counts, reads all modules and reports a changed input as an
 * occupied feedback.
 */
public class Hsi88DeviceTest {

	/**
	 * Polls up to 60 times at 50 ms, about 3 seconds, and checks once more after the loop so the
	 * last state decides.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	@Test
	public void reportsAChangedInput() throws Exception {
		Hsi88Interface device = new Hsi88Interface();
		try (SerialServer server = new SerialServer().addDevice("HSI88", () -> device)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			Hsi88Device hsi = new Hsi88Device();
			hsi.applySettings(SerialSettings.create("@127.0.0.1:HSI88", PortType.RS232, BaudRate.BAUD_9600,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS));
			layout.getPlan().filter(Collections.singletonList(hsi));
			RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, hsi));
			sensor.setAssignment(Address.single(3));
			assertTrue(layout.getTurntable().canAdd(sensor));
			layout.connect();
			assertTrue(waitFor(hsi::isActive));
			// The recorded command list is the failure message, so a missing command shows what
			// did arrive.
			assertTrue(device.commands.toString(), device.await("m"));
			assertTrue(device.commands.toString(), device.commands.contains("v") && device.commands.contains("s"));

			// 0x0004 has only bit 2 set; counting inputs from 1 that is input 3, which matches the
			// sensor's address 3.
			device.report(1, 0x0004); // module 1, input 3
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			hsi.close();
		} finally {
			// Runs even after a failed assertion, so no network entry outlives this test.
			NetworkProvider.getInstance().closeEntries();
		}
	}
}
