/*
 * Runs one scenario against two interface kinds: the ECoS connection built directly, and the
 * interface DeviceType.SYSTEMS creates, cast to ProtocolStation. Each run builds an empty layout
 * with a feedback, two locomotives and later a turnout, all bound to the interface, and then
 * connects. It checks what was sent by reading the command lines the station recorded in its lines
 * list. Waiting goes through waitFor and station.await because the interface talks to the station
 * on its own threads. The interface is closed inside the try-with-resources block, before the
 * station closes.
 */
package app.convert;

import static org.junit.Assert.assertEquals;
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
import app.railway.control.Direction;
import app.railway.control.FeedbackType;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveType;
import app.railway.control.RollingStock;
import app.railway.control.TrackElement;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import stubs.devices.EcosStation;
import train.net.protocol.DccAddress;

/**
 * An ECOS (or SYSTEMS: the same ECoS protocol) interface on a layout connects to the ECoS stand-in on loopback, drives locomotive 3
 * (created on the station, taken under control, speed step and direction set) and locomotive 4
 * (its own created object; moved to address 5, a new one, while the station's list keeps loco 3's),
 * switches
 * turnout 5 by address, and reports an S88 input of the station's feedback module event.
 */
public class EcosDeviceTest {

	/**
	 * Polls up to 60 times with 50 ms pauses, about three seconds in all, and returns the
	 * condition's final value, so a condition that turns true during the last pause still passes.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/** The number after name in the last set line of the created loco that holds name, or none. */
	private static int last(EcosStation station, String name, int none) {
		// Keeps only set lines addressed to the created object that mention name, and reduce((a,
		// b) -> b) takes the last one, so the most recent command wins. For
		// "set(ID,speedstep[12])" and name "speedstep", the pattern matches "speedstep[12]" and
		// gives 12. The pattern also accepts a comma after name, so "func[1" finds "func[1,1]" and
		// gives 1.
		String set = station.lines.stream().filter(l -> l.startsWith("set(" + EcosStation.CREATED_ID + ",") && l.contains(name))
				.reduce((a, b) -> b).orElse(null);
		Matcher m = set == null ? null : Pattern.compile(Pattern.quote(name) + "[\\[,](\\d+)\\]").matcher(set);
		// A line that holds name but not in the name[n] or name,n] form also gives none.
		return m != null && m.find() ? Integer.parseInt(m.group(1)) : none;
	}

	@Test
	public void drivesALocomotiveAndSwitchesATurnout() throws Exception {
		drivesAndSwitches(new EcosConnection());
	}

	@Test
	public void systemsDrivesALocomotiveAndSwitchesATurnout() throws Exception {
		// The cast succeeds only if the SYSTEMS interface is a ProtocolStation; otherwise the test
		// ends with a ClassCastException.
		drivesAndSwitches((ProtocolStation) DeviceType.SYSTEMS.createInterface());
	}

	private static void drivesAndSwitches(ProtocolStation ecos) throws Exception {
		try (EcosStation station = new EcosStation()) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners (feedback managers follow the interfaces)
			ecos.setAddress(HostPort.of("127.0.0.1", station.getPort()));
			// set as the project loader sets the interfaces (the feedback managers follow that)
			layout.getPlan().filter(Collections.singletonList(ecos));
			RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, ecos));
			sensor.setAssignment(Address.single(3));
			assertTrue(layout.getTurntable().canAdd(sensor));
			Locomotive2 loco = LocoChecks.addLoco(layout, ecos, DccAddress.DEFAULT_ADDRESS);
			// The second loco gets its target, address 4 and model before add, so it joins the
			// layout already bound to the interface.
			Locomotive2 second = layout.getSensors().createSection("L2", "Loco", LocomotiveType.MISC, true, Direction.FORWARD);
			second.setTarget(layout.getPlan().getItemOf(ControlType.VEHICLES, ecos));
			second.setAssignment(Address.single(4));
			second.setModel(DccAddress.DEFAULT_ADDRESS);
			layout.getSensors().add(second);
			layout.connect();
			// The connection must be active, and the interface must have sent its view request to
			// object 1, before any command is checked; assertNotNull fails if no such line
			// arrived.
			assertTrue(waitFor(ecos::isActive));
			assertNotNull(station.await("request(1,view)"));

			// the last speed command (speedstep[n],dir[0 forward]) and F1 command of loco 3
			LocoChecks.check(loco, () -> last(station, "speedstep", -1), () -> last(station, "dir", -1) == 0,
					() -> last(station, "func[1", 0) == 1);
			// Before driving loco 3, the interface must have taken the created object with a
			// forced control request.
			assertTrue(station.lines.contains("request(" + EcosStation.CREATED_ID + ",control,force)"));
			// the second locomotive is driven as the next created object
			second.setSpeed(60.0F);
			// Speed 60 must appear as speedstep[12] on the next created object, CREATED_ID + 1.
			// The recorded lines serve as the failure message.
			assertNotNull(station.lines.toString(), station.await("set(" + (EcosStation.CREATED_ID + 1) + ",speedstep[12]"));
			// moved to address 5, it gets a new object; loco 3 stays in the station's list (queryObjects)
			second.setAssignment(Address.single(5));
			assertNotNull(station.lines.toString(), station.await("create(10,addr[5]"));
			// Exactly one create line for address 3 means moving loco 4 did not create loco 3's
			// object again.
			assertEquals(station.lines.toString(), 1, station.lines.stream().filter(l -> l.startsWith("create(10,addr[3]")).count());

			TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, ecos));
			turnout.setAddressChain(AddressChain.of(5));
			layout.getRouteController().add(turnout);
			turnout.applyState(TurnoutState.DIVERGING);
			String sw = station.await("set(11,switch[");
			assertNotNull(station.lines.toString(), sw);
			// Only the tail of the switch line is checked, so its address must be 5 and it must
			// end the command as shown.
			assertTrue(sw, sw.endsWith("5r])"));

			// S88 module 1 (object 100) reports input 3 occupied
			station.event(100, "100 state[0x4]");
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			// Closed inside the try, so the interface lets go before the station shuts down.
			ecos.close();
		}
	}
}
