/*
 * Runs one end-to-end scenario against the Z21 stub. The device is given the stub's loopback port
 * and joins an empty layout with a feedback and a loco, then connects; results are read from the
 * frames the stub records. Loco state is checked in both directions: the commands come from
 * recorded drive and function frames, and after a speed change the loco info sent back must update
 * the layout's loco. Turnout 5 is then switched and read back by a second turnout, and an RM bus
 * report ends the run.
 */
package app.control.driver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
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
import stubs.devices.Z21Station;
import train.net.protocol.DccAddress;

/**
 * A Z21 interface on a layout, pointed at the Z21 stand-in on loopback, connects (serial number,
 * version), drives locomotive 3 (LAN_X_SET_LOCO_DRIVE with its XOR byte), switches turnout 5
 * (LAN_X_SET_TURNOUT), which a turnout added on address 5 afterwards reads back, and reports an
 * RM bus input as occupied.
 */
public class Z21DeviceTest {

	/**
	 * Polls up to 60 times, 50 ms apart, then reads the condition once more so the last state
	 * decides the result.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/**
	 * Lists every recorded frame, one per line. It is used only as an assertion message, so a
	 * failed wait shows what the device actually sent.
	 */
	private static String dump(Z21Station station) {
		StringBuilder sb = new StringBuilder();
		for (byte[] f : station.frames) {
			sb.append(Arrays.toString(f)).append('\n');
		}
		return sb.toString();
	}

	/** The masked speed byte of the last drive frame of loco 3, -1 if none. */
	private static int speed(Z21Station station, int mask) {
		// A drive frame is 10 bytes long, with E4 at index 4, high nibble 1 in byte 5 and loco
		// address low byte 3 at index 7. The speed byte is at index 8.
		byte[] f = LocoChecks.last(station.frames,
				x -> x.length == 10 && x[4] == (byte) 0xE4 && (x[5] & 0xF0) == 0x10 && x[7] == 3);
		return f == null ? -1 : f[8] & mask;
	}

	/** The step of the last drive frame of loco 3 (28 steps: bits 0-3 and 4 hold step + 3), -1 if none. */
	private static int step(Z21Station station) {
		int v = speed(station, 0x7F);
		// Moves bits 0-3 up one place, puts bit 4 in as the lowest bit, then subtracts 3. For v =
		// 0x17 that is (7 << 1 | 1) - 3 = 12, and results below 0 clamp to 0.
		return v < 0 ? -1 : Math.max(0, ((v & 0x0F) << 1 | v >> 4 & 1) - 3);
	}

	@Test
	public void drivesSwitchesAndReportsFeedback() throws Exception {
		try (Z21Station station = new Z21Station()) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			Z21Device z21 = new Z21Device();
			z21.setAddress(HostPort.of("127.0.0.1", station.getPort()));
			layout.getPlan().filter(Collections.singletonList(z21));
			RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, z21));
			sensor.setAssignment(Address.single(3));
			assertTrue(layout.getTurntable().canAdd(sensor));
			Locomotive2 loco = LocoChecks.addLoco(layout, z21, DccAddress.DEFAULT_ADDRESS);
			layout.connect();
			assertTrue(waitFor(z21::isActive));
			assertNotNull(station.await(0x10, 0x00)); // serial number asked

			byte[] drive = station.await(0x40, 0x00, 0xE4);
			assertNotNull(drive);
			// Besides the address bytes, the last byte must be the XOR of bytes 4 to 8. The frame
			// itself is the failure message.
			assertTrue(Arrays.toString(drive), drive.length == 10 && drive[6] == 0x00 && drive[7] == 0x03
					&& drive[9] == (byte) (drive[4] ^ drive[5] ^ drive[6] ^ drive[7] ^ drive[8]));
			// the last drive frame (speed byte: bit 7 forward) and function frame (E4 F8: bit 6 on,
			// function number) for loco 3
			LocoChecks.check(loco, () -> step(station), () -> speed(station, 0x80) != 0, () -> {
				// A function frame is matched by E4 F8 and function number 1 in the low six bits
				// of byte 8. Bit 6 of that same byte tells whether F1 is on.
				byte[] f = LocoChecks.last(station.frames,
						x -> x.length == 10 && x[4] == (byte) 0xE4 && x[5] == (byte) 0xF8 && (x[8] & 0x3F) == 1);
				return f != null && (f[8] & 0x40) != 0;
			});
			// the station's loco info after a speed change: the layout keeps step 12 (speed 60) and F1
			loco.setSpeed(60.0F);
			// Speed 60 must appear as step 12 in a drive frame before the test waits for the loco
			// info.
			assertTrue(waitFor(() -> step(station) == 12));
			// the loco info arrives
			assertTrue(loco.toString(), waitFor(() -> loco.getPriority() == 12 && loco.getSpeedProfile().getBit(1)));

			TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, z21));
			turnout.setAddressChain(AddressChain.of(5));
			layout.getRouteController().add(turnout);
			turnout.applyState(TurnoutState.DIVERGING);
			// wire address 5 - 1 + 4 (the accessory address offset, on by default), output 1 active
			byte[] sw = station.await(0x40, 0x00, 0x53, 0x00, 0x08, 0x88);
			assertNotNull(dump(station), sw);
			// turnout T2 on address 5, added once the output is off (and T1's siblings are set), reads the
			// state the station holds
			assertNotNull(dump(station), station.await(0x40, 0x00, 0x53, 0x00, 0x08, 0x80));
			// The pause lets T1's remaining frames go out before T2 is added.
			Thread.sleep(300);
			TrackElement added = layout.getRouteController().createPlatform("T2", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			added.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, z21));
			added.setAddressChain(AddressChain.of(5));
			layout.getRouteController().add(added);
			// T2 is never given a state, so DIVERGING can only come from the station's answer for
			// address 5.
			assertTrue(dump(station), waitFor(() -> added.getState() == TurnoutState.DIVERGING));

			// 0x04 is bit 2 of the first byte of group 0, which the sensor on address 3 must pick
			// up.
			station.sendRmBus(0, 0x04); // module 1, input 3
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			z21.close();
		}
	}
}
