/*
 * Connects each of ScDevice, S88Station and ReDevice to its own LoDiDevice on a loopback UDP port
 * through a fresh layout and checks one exchange for each: switching an accessory, a feedback
 * event turning a sensor on, and boosters switched on at GO along with the currents read back.
 * connect builds the layout and registers the device; each test then adds its elements, calls
 * layout.connect, and waits for isActive before it expects traffic. try-with-resources closes the
 * LoDiDevice even when an assertion fails.
 */
package app.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import accessory.RailLayout;
import app.control.PowerState;
import app.device.model.ChannelValue;
import app.discovery.HostPort;
import app.railway.control.Address;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.ElementId;
import app.railway.control.ControlType;
import app.railway.control.FeedbackType;
import app.railway.control.RollingStock;
import app.railway.control.TrackElement;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import app.util.ImmutableList2;
import stubs.devices.LoDiDevice;

/**
 * The LoDi interfaces on a layout against the LoDi stand-in on a UDP port of 127.0.0.1, each
 * connecting with the INFO exchange of its own device type: LODI_SC switches its accessory 4
 * (SET_ASPECT), LODI_S88 takes a feedback event as feedback 3, LODI_RE switches its boosters on
 * (BOOSTER_ON) when the layout goes to GO and reads its booster module's diagnostics.
 */
public class LoDiDeviceTest {

	/**
	 * Up to 60 polls 50 ms apart, about 3 seconds, and returns the final check, so a condition
	 * that holds on the last round still counts.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/**
	 * Pauses the layout, points the device at the LoDiDevice's port, then hands the plan a list
	 * holding only this device. The address is set before registration so the device is registered
	 * with it.
	 */
	private static RailLayout connect(BaseDevice device, LoDiDevice stand) throws InterruptedException {
		RailLayout layout = RailLayout.createEmpty();
		layout.pause(); // starts the stores' listeners
		device.setAddress(HostPort.of("127.0.0.1", stand.getPort()));
		layout.getPlan().filter(Collections.singletonList(device));
		return layout;
	}

	@Test
	public void shiftCommanderSwitchesATurnout() throws Exception {
		try (LoDiDevice stand = new LoDiDevice(9)) {
			ScDevice sc = new ScDevice();
			RailLayout layout = connect(sc, stand);
			layout.connect();
			assertTrue(waitFor(sc::isActive));
			// The device must have read its accessory table before the turnout is added.
			assertNotNull(stand.await(0x66)); // accessory table read at start

			TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, sc));
			turnout.setDeviceType(AccessoryDeviceType.SC_ACCESSORY);
			// 0xC000 | 4 gives 0xC004; its low bits carry accessory 4, which the request must
			// repeat in byte 4.
			turnout.setId(ElementId.fromInt(0xC000 | 4)); // the unit's accessory 4, as its node list names it
			layout.getRouteController().add(turnout);
			turnout.applyState(TurnoutState.DIVERGING);
			// Bytes 3 and 4 of the request carry the bus and the accessory; printing the whole
			// array makes a mismatch readable.
			byte[] aspect = stand.await(0x6C);
			assertNotNull(aspect);
			assertEquals(Arrays.toString(aspect), 1, aspect[3]); // bus 1
			assertEquals(4, aspect[4]);
			sc.close();
		}
	}

	@Test
	public void s88CommanderReportsFeedback() throws Exception {
		try (LoDiDevice stand = new LoDiDevice(10)) {
			S88Station s88 = new S88Station();
			RailLayout layout = connect(s88, stand);
			// The sensor is bound to the device's feedback item at address 3 and registered before
			// connect, so the first event already finds it.
			RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, s88));
			sensor.setAssignment(Address.single(3));
			assertTrue(layout.getTurntable().canAdd(sensor));
			layout.connect();
			assertTrue(waitFor(s88::isActive));
			byte[] listen = stand.await(0x01);
			assertNotNull(listen);
			// Byte 3 of the listen request is 1 for listening on.
			assertEquals(1, listen[3]); // listening on

			stand.send(0x31, 0, 1, 1, 3, 1); // event 0: one record, module 1, port 3 on
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			s88.close();
		}
	}

	@Test
	public void rektorSwitchesItsBoostersOn() throws Exception {
		try (LoDiDevice stand = new LoDiDevice(3)) {
			ReDevice re = new ReDevice();
			RailLayout layout = connect(re, stand);
			layout.connect();
			assertTrue(waitFor(re::isActive));
			layout.setPowerState(PowerState.GO);
			byte[] on = stand.await(0x90);
			assertNotNull(on);
			// Java bytes are signed, so the mask is needed for 255 to compare as 255 and not -1.
			assertEquals(255, on[3] & 0xFF); // every booster
			// the channel check reads the booster module's diagnostics: currents 0.5 A and 1.0 A
			assertTrue(waitFor(() -> !re.getNodeEntry().getDevices().isEmpty()));
			ImmutableList2<ChannelValue> channels = re.getNodeEntry().getDevices().first().getChannels();
			// Channel 1 holds 0.5 A and channel 2 holds 1.0 A, each within 0.01.
			assertEquals(0.5F, channels.get(1).getValue(), 0.01F);
			assertEquals(1.0F, channels.get(2).getValue(), 0.01F);
			re.close();
		}
	}
}
