/*
 * Runs a TCP report server on a local port and connects a GOT interface of an empty layout to it,
 * with two occupancy sensors at addresses 3 and 21. It checks that report lines switch the
 * sensors. Each expectation resends its line until the sensor reaches the wanted state. The far
 * sensor's group is then polled until it holds a LocationRef whose address is the reported
 * position.
 */
package c.a.m.d.got;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import accessory.RailLayout;
import app.control.DeviceType;
import app.control.NetworkConnection;
import app.discovery.HostPort;
import app.railway.control.Address;
import app.railway.control.ControlType;
import app.railway.control.FeedbackType;
import app.railway.control.LocationRef;
import app.railway.control.RollingStock;
import stubs.devices.GotServer;

/**
 * A GOT interface on a layout, connected over TCP on 127.0.0.1 to the Games on Track stand-in:
 * the report line "7,#3,1,42;" (block #3 occupied by position 42) turns feedback 3 on, and a free
 * report of it turns it off again; block #21 (second module) puts its position on feedback 21.
 */
public class GotDeviceTest {

	/** Sends the line until the condition holds (the driver drops what arrives before it reads). */
	private static boolean reportUntil(GotServer server, String line, RollingStock sensor, boolean on) throws Exception {
		// At most 100 sends 50 ms apart, about five seconds. The loop stops as soon as the sensor
		// shows the wanted state, and the result is checked once more after the last send.
		for (int i = 0; i < 100 && sensor.getState().isOn() != on; i++) {
			server.report(line);
			Thread.sleep(50);
		}
		return sensor.getState().isOn() == on;
	}

	@Test
	public void connectsAndReportsFeedback() throws Exception {
		try (GotServer server = new GotServer()) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			NetworkConnection got = (NetworkConnection) DeviceType.GOT.createInterface();
			// The server picks its own port, so the address is taken from it.
			got.setAddress(HostPort.of("127.0.0.1", server.getPort()));
			layout.getPlan().filter(Collections.singletonList(got));
			RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, got));
			// Address 3 matches block #3 in the first report line.
			sensor.setAssignment(Address.single(3));
			assertTrue(layout.getTurntable().canAdd(sensor));
			RollingStock far = layout.getTurntable().createAccessory("F21", "", FeedbackType.OCCUPANCY);
			far.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, got));
			far.setAssignment(Address.single(21));
			assertTrue(layout.getTurntable().canAdd(far));
			layout.connect();

			assertTrue(reportUntil(server, "7,#3,1,42;", sensor, true));
			// This line is the free report the class comment mentions, so the sensor is expected
			// off.
			assertTrue(reportUntil(server, "7,#3,0,0;", sensor, false));
			// block #21 lies in the second module (17..32): its position goes to feedback 21
			assertTrue(reportUntil(server, "7,#21,1,17;", far, true));
			// The group is polled separately, up to 40 times at 50 ms, because reportUntil returns
			// as soon as the sensor is on.
			for (int i = 0; i < 40 && !(far.getGroup() instanceof LocationRef); i++) {
				Thread.sleep(50);
			}
			// Position 17 from the report ends up as the address of the far sensor's location.
			assertEquals(17, ((LocationRef) far.getGroup()).getAddress());
			got.close();
		}
	}
}
