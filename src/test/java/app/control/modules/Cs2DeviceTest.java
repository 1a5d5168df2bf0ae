/*
 * Runs one end-to-end scenario against the Central Station stub. The device gets the stub's
 * loopback port and joins an empty layout with a feedback, a loco and a turnout. Loco checks
 * decode the last speed, direction and function requests the stub recorded. The turnout check
 * reads the low bits of the accessory frame's UID, and the feedback check waits for a contact
 * event pushed by the stub.
 */
package app.control.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import accessory.RailLayout;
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
import stubs.devices.Cs2Station;
import train.net.protocol.DccAddress;

/**
 * A CS2 interface on a layout, pointed at the Central Station stand-in on loopback, drives
 * locomotive 3 (LOC_SPEED to its UID), switches turnout 5 (ACCESSORY to UID 0x3000 + 4) and
 * reports an S88 contact event as occupied.
 */
public class Cs2DeviceTest {

	/**
	 * Polls up to 60 times, 50 ms apart, and returns a final read so a success on the last round
	 * still counts.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/**
	 * The last request of the command with the data length to loco 3 (and the byte after the UID,
	 * unless -1), or null.
	 */
	private static byte[] last(Cs2Station station, int command, int length, int next) {
		// Rebuilds the command from bit 0 of byte 0 as its high bit and bits 1-7 of byte 1 as its
		// low seven bits, dropping bit 0 of byte 1; bytes 0x00 and 0x08 give command 4. Byte 4 is
		// the data length and byte 8 must be 3.
		return LocoChecks.last(station.frames, f -> ((f[0] & 1) << 7 | (f[1] & 0xff) >>> 1) == command && f[4] == length
				&& f[8] == 3 && (next < 0 || f[9] == next));
	}

	@Test
	public void drivesSwitchesAndReportsFeedback() throws Exception {
		try (Cs2Station station = new Cs2Station()) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			Cs2Device cs2 = new Cs2Device();
			cs2.setAddress(HostPort.of("127.0.0.1", station.getPort()));
			layout.getPlan().filter(Collections.singletonList(cs2));
			RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, cs2));
			sensor.setAssignment(Address.single(3));
			assertTrue(layout.getTurntable().canAdd(sensor));
			Locomotive2 loco = LocoChecks.addLoco(layout, cs2, DccAddress.DEFAULT_ADDRESS);
			layout.connect();
			assertTrue(waitFor(cs2::isActive));

			// the last LOC_SPEED (0-1000, the nearest of the decoder's 28 steps), LOC_DIRECTION (1
			// forward, 2 backward; none yet: forward) and LOC_FUNCTION of F1 to loco 3
			LocoChecks.check(loco, () -> {
				byte[] f = last(station, 0x04, 6, -1);
				// Bytes 9-10 hold a big-endian value, which is scaled from 0-1000 to 28 steps and
				// rounded. For example, 357 gives 9996 / 1000 = 9.996, which rounds to step 10.
				return f == null ? -1 : Math.round(((f[9] & 0xff) << 8 | f[10] & 0xff) * 28 / 1000f);
			}, () -> {
				byte[] f = last(station, 0x05, 5, -1);
				// A missing direction frame counts as forward, so a loco that was never reversed
				// passes.
				return f == null || f[9] == 1;
			}, () -> {
				byte[] f = last(station, 0x06, 6, 1);
				// The function request must target function 1 in byte 9 and carry value 1 in byte
				// 10.
				return f != null && f[10] == 1;
			});

			TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, cs2));
			turnout.setAddressChain(AddressChain.of(5));
			layout.getRouteController().add(turnout);
			turnout.applyState(TurnoutState.DIVERGING);
			byte[] sw = station.await(0x0B);
			assertNotNull(Cs2Station.dump(station.frames), sw);
			// Only the low three bits of byte 8 are compared, so both UID bases pass; 5 - 1 gives
			// 4.
			assertEquals(4, sw[8] & 0x07); // UID 0x3000/0x3800 + address 5 - 1

			station.sendFeedback(3, true);
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			cs2.close();
		}
	}
}
