/*
 * Drives the μCon S88 master and manager over loopback against a UconDevice listening on its own
 * port. The shared connect helper builds an empty layout, points the interface at the device's
 * port and filters the plan to that interface. Each test then connects, waits until the interface
 * is active and uses await to check the exact bytes the device received, found by their first
 * byte. The S88 test binds an occupancy sensor at address 3 before connecting, so the device's
 * feedback event has a target.
 */
package app.booster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import accessory.RailLayout;
import app.control.DeviceType;
import app.control.PowerState;
import app.discovery.HostPort;
import app.railway.control.Address;
import app.railway.control.ControlType;
import app.railway.control.FeedbackType;
import app.railway.control.RollingStock;
import stubs.devices.UconDevice;

/**
 * The μCon devices on a layout, pointed at the μCon stand-in on loopback: the S88 master
 * (UCON_S88) is configured, listens and reports a feedback event as an occupied feedback; the
 * manager (UCON_MANAGER) switches every booster on at GO.
 */
public class UconDeviceTest {

	/**
	 * At most 60 polls of 50 ms, about 3 s, plus one final check.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/**
	 * Runs before any sensor lookup, so the caller's getItemOf finds this interface's item in the
	 * filtered plan.
	 */
	private static RailLayout connect(S88Base2 ucon, UconDevice stand) {
		RailLayout layout = RailLayout.createEmpty();
		layout.pause(); // starts the stores' listeners
		ucon.setAddress(HostPort.of("127.0.0.1", stand.getPort()));
		layout.getPlan().filter(Collections.singletonList(ucon));
		return layout;
	}

	@Test
	public void s88MasterReportsFeedback() throws Exception {
		try (UconDevice stand = new UconDevice(6)) {
			S88Base2 s88 = (S88Base2) DeviceType.UCON_S88.createInterface();
			RailLayout layout = connect(s88, stand);
			RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, s88));
			sensor.setAssignment(Address.single(3));
			assertTrue(layout.getTurntable().canAdd(sensor));
			layout.connect();
			assertTrue(waitFor(s88::isActive));
			assertArrayEquals(new byte[] { 0x00, 2 }, stand.await(0x00)); // listening, mode 2 (version 2.0)

			stand.feedback(1, 3, 1);
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			s88.close();
		}
	}

	@Test
	public void managerSwitchesItsBoostersOn() throws Exception {
		try (UconDevice stand = new UconDevice(3)) {
			S88Base2 manager = (S88Base2) DeviceType.UCON_MANAGER.createInterface();
			RailLayout layout = connect(manager, stand);
			layout.connect();
			assertTrue(waitFor(manager::isActive));
			// GO is set only after the manager is active; the 0x90 frame it causes is then awaited
			// from the device.
			layout.setPowerState(PowerState.GO);
			byte[] on = stand.await(0x90);
			assertNotNull(on);
			assertArrayEquals(new byte[] { (byte) 0x90, (byte) 255, 1, 1 }, on); // every booster, both outputs
			manager.close();
		}
	}
}
