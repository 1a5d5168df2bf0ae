/*
 * Connects a UcciDriver through the network serial server to a Dinamo device and checks that an
 * occupancy input reported by the device reaches the feedback sensor at address 3. The sensor is
 * bound to the driver's feedback item before the layout connects. The report is sent only once the
 * driver is active.
 */
package app.accessory.feedback;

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
import stubs.devices.DinamoInterface;
import stubs.serial.SerialServer;

/**
 * A UCCI interface (the Dinamo block-control session of the UCCI output family) on a layout,
 * through the network serial server on 127.0.0.1 to the Dinamo stand-in: it connects and an input
 * the modules report sets feedback 3.
 */
public class UcciDeviceTest {

	/**
	 * Polls up to 60 times at 50 ms, about 3 s in all, then checks once more so a late change
	 * still counts.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	@Test
	public void connectsAndReportsFeedback() throws Exception {
		DinamoInterface device = new DinamoInterface();
		try (SerialServer server = new SerialServer().addDevice("UCCI", () -> device)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			UcciDriver ucci = new UcciDriver();
			ucci.applySettings(SerialSettings.create("@127.0.0.1:UCCI", PortType.RS232, BaudRate.BAUD_19200,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.ODD, FlowControl.NONE));
			layout.getPlan().filter(Collections.singletonList(ucci));
			RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, ucci));
			sensor.setAssignment(Address.single(3));
			// Fails here if the turntable rejects the sensor, instead of timing out later on the
			// report.
			assertTrue(layout.getTurntable().canAdd(sensor));
			layout.connect();
			assertTrue(waitFor(ucci::isActive));

			device.report(3, true);
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			ucci.close();
		} finally {
			// Runs even when an assertion fails, so the entries opened for the network serial port
			// name are closed for later tests.
			NetworkProvider.getInstance().closeEntries();
		}
	}
}
