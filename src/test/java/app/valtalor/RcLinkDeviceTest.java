/*
 * Starts a serial server that hands the port name RCLINK to a recorded device. It then builds an
 * empty layout with one RC_LINK interface on that port and a feedback sensor at address 3, and
 * connects. The test waits for the link to become active and for command 0x60 to reach the device.
 * It then has the device report and waits for the sensor to turn on and off. Every wait polls
 * because the driver works on its own threads.
 */
package app.valtalor;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import accessory.RailLayout;
import app.control.DeviceType;
import app.control.SerialConnection;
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
import stubs.devices.RcLink;
import stubs.serial.SerialServer;

/**
 * An RC_LINK interface on a layout, through the network serial server on 127.0.0.1 to the RC-Link
 * stand-in: it asks for the system data (0x60) on start, and detector 3 reporting loc address 5
 * turns feedback 3 on; the released token turns it off again.
 */
public class RcLinkDeviceTest {

	/**
	 * Up to 100 polls at 50 ms, about five seconds, plus a final check.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	@Test
	public void connectsAndReportsFeedback() throws Exception {
		RcLink device = new RcLink();
		try (SerialServer server = new SerialServer().addDevice("RCLINK", () -> device)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			SerialConnection link = (SerialConnection) DeviceType.RC_LINK.createInterface();
			// The port name, the host prefixed with @ and followed by the device name, matches the
			// name registered with the server above.
			link.applySettings(SerialSettings.create("@127.0.0.1:RCLINK", PortType.RS232, BaudRate.BAUD_19200,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS));
			layout.getPlan().filter(Collections.singletonList(link));
			RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
			// Target and address are set before canAdd is checked and before the layout connects.
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, link));
			sensor.setAssignment(Address.single(3));
			assertTrue(layout.getTurntable().canAdd(sensor));
			layout.connect();
			assertTrue(waitFor(link::isActive));
			// Runs only after the link is active, so the command check starts once the driver is
			// up.
			assertTrue(waitFor(() -> device.commands.contains(0x60)));

			device.report(0xFC, 3, 0x00, 0x05);
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			// The same report with the last byte zero is expected to turn the sensor off.
			device.report(0xFC, 3, 0x00, 0x00);
			assertTrue(waitFor(() -> !sensor.getState().isOn()));
			link.close();
		} finally {
			// Runs even when an assertion fails, so no network entry stays open for the next test.
			NetworkProvider.getInstance().closeEntries();
		}
	}
}
