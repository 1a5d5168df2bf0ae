/*
 * Connects a CdbCcDevice to a Cs2Station that SerialServer serves over the loopback network serial
 * port, with one occupancy sensor on feedback address 3, and checks that a contact event from the
 * station switches the sensor on. The plan must know the device, and the sensor must be targeted
 * and added, before layout.connect(). The test waits first for the device to be active and then
 * for the station to receive a frame, so the event is sent only after the device has started
 * talking to the station.
 */
package app.can.feedback;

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
import stubs.devices.Cs2Station;
import stubs.serial.SerialServer;

/**
 * A CDB_CC interface (CAN frames of the central station on a serial line) on a layout, through the
 * network serial server on 127.0.0.1 to the CAN frame stand-in: it connects, and a contact event
 * (contact 3 occupied) turns feedback 3 on.
 */
public class CdbCcDeviceTest {

	/**
	 * Polls up to 60 times with 50 ms pauses (about 3 seconds) and returns the condition's value
	 * after the last check.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	@Test
	public void connectsAndReportsFeedback() throws Exception {
		// try-with-resources closes the server before the station, in reverse order of opening.
		try (Cs2Station device = new Cs2Station(); SerialServer server = new SerialServer().addDevice("CDBCC", () -> device)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			CdbCcDevice cdb = new CdbCcDevice();
			cdb.applySettings(SerialSettings.create("@127.0.0.1:CDBCC", PortType.RS232, BaudRate.BAUD_500000,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS));
			// The plan has to know cdb so that getItemOf below can return its FEEDBACKS item as
			// the sensor's target.
			layout.getPlan().filter(Collections.singletonList(cdb));
			RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, cdb));
			sensor.setAssignment(Address.single(3));
			// Checks that the sensor is valid before connecting, since the feedback has to be on
			// the turntable when events arrive.
			assertTrue(layout.getTurntable().canAdd(sensor));
			layout.connect();
			assertTrue(waitFor(cdb::isActive));
			// A frame received by the station shows that the device's start-up reached the bus.
			assertTrue(waitFor(() -> !device.frames.isEmpty()));

			device.sendFeedback(3, true);
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			cdb.close();
		} finally {
			// Closes the provider's network entries even when an assertion fails, so later tests
			// start without them.
			NetworkProvider.getInstance().closeEntries();
		}
	}
}
