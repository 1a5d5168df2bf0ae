/*
 * Checks that a DSI2 connection, pointed at an EcosStation on loopback, drives a locomotive,
 * switches a turnout and turns a bus feedback into an occupied sensor. The station keeps every
 * line it receives in lines; the test searches those lines for the Set and Query elements the
 * connection sends, and pushes a feedback event back through dsi2Event. The sensor and the
 * locomotive are registered before connect, and nothing is checked until the connection reports
 * active.
 */
package app.control.station;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import accessory.RailLayout;
import app.control.DeviceType;
import app.control.LocoChecks;
import app.discovery.HostPort;
import app.railway.control.Address;
import app.railway.control.AddressChain;
import app.railway.control.ControlType;
import app.railway.control.FeedbackType;
import app.railway.control.Locomotive2;
import app.railway.control.RollingStock;
import app.railway.control.TrackElement;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import stubs.devices.EcosStation;
import train.net.protocol.DccAddress;

/**
 * A DSI2 interface on a layout, pointed at the DSI2 stand-in on loopback: asks the version and the
 * systems, sets locomotive 3's speed and turnout 5 through the system's modules, and reports a
 * feedback event of the S88 bus as an occupied feedback.
 */
public class Dsi2DeviceTest {

	/**
	 * Polls up to 60 times at 50 ms, about 3 seconds, then evaluates the condition once more so
	 * the result reflects the final state even when the loop ran out.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/** The last Set line of loco 3 holding the text, or "". */
	private static String last(EcosStation station, String text) {
		// Keeps only Set lines of system 1 for address 3 that contain the text; reduce keeps the
		// last match, and the empty fallback makes callers' contains checks fail instead of
		// throwing.
		return station.lines.stream().filter(l -> l.startsWith("<Set System=\"1\"><Loco Address=\"3\"") && l.contains(text))
				.reduce((a, b) -> b).orElse("");
	}

	@Test
	public void drivesSwitchesAndReportsFeedback() throws Exception {
		try (EcosStation station = EcosStation.dsi2()) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			Dsi2Connection dsi2 = (Dsi2Connection) DeviceType.DSI2.createInterface();
			dsi2.setAddress(HostPort.of("127.0.0.1", station.getPort()));
			layout.getPlan().filter(Collections.singletonList(dsi2));
			RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, dsi2));
			sensor.setAssignment(Address.single(3));
			assertTrue(layout.getTurntable().canAdd(sensor));
			Locomotive2 loco = LocoChecks.addLoco(layout, dsi2, DccAddress.DEFAULT_ADDRESS);
			layout.connect();
			// The feedback bus query is expected only after activation; the recorded lines are the
			// failure message, so a mismatch shows what was actually sent.
			assertTrue(waitFor(dsi2::isActive));
			assertNotNull(station.lines.toString(), station.await("<Query System=\"1\"><FeedbackBus Bus=\"S88\""));

			// the last Speed element (Direction forwards or rearwards) and F1 element of loco 3
			LocoChecks.check(loco, () -> {
				// Takes the digits between the Speed element's tag and the next '<', e.g. a line
				// holding <Speed Direction="forwards">12< gives 12; without any Speed line the
				// result is -1.
				Matcher m = Pattern.compile("<Speed [^>]*>(\\d+)<").matcher(last(station, "<Speed"));
				return m.find() ? Integer.parseInt(m.group(1)) : -1;
			}, () -> last(station, "<Speed").contains("\"forwards\""), () -> last(station, "<Function Id=\"1\">").contains(">1<"));

			TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, dsi2));
			turnout.setAddressChain(AddressChain.of(5));
			layout.getRouteController().add(turnout);
			turnout.applyState(TurnoutState.DIVERGING);
			String sw = station.await("<Set System=\"1\"><Decoder Address=\"5\"");
			assertNotNull(station.lines.toString(), sw);

			// The event names bus S88 and address 3, matching the sensor's single address 3, with
			// value 1 to mark it occupied.
			station.dsi2Event("<Feedback Bus=\"S88\" Address=\"3\">1</Feedback>");
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			// Closed inside the try so the connection ends before the station's own close at the
			// end of the block.
			dsi2.close();
		}
	}
}
