/*
 * Drives the GALVENOR driver end to end: a `SerialServer` routes "GALVENOR" to a `GalvenorStation`
 * that records each received frame as a byte array in `frames`. The frames read here have a type
 * in byte 0, a check byte in byte 1, the address in bytes 2 and 3, then data. Sensor 3 and a loco
 * at the default DCC address are bound before `connect`. The test checks the loco, its
 * announcement frame, a turnout frame, and a feedback report injected through `device.report`.
 */
package galvenor.command;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import accessory.RailLayout;
import app.control.DeviceType;
import app.control.LocoChecks;
import app.control.SerialConnection;
import app.railway.control.Address;
import app.railway.control.AddressChain;
import app.railway.control.ControlType;
import app.railway.control.FeedbackType;
import app.railway.control.Locomotive2;
import app.railway.control.RollingStock;
import app.railway.control.TrackElement;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;
import nl.gallafen.communication.serial.network.NetworkProvider;
import stubs.devices.GalvenorStation;
import stubs.serial.SerialServer;
import train.net.protocol.DccAddress;

/**
 * A GALVENOR interface on a layout, through the network serial server on 127.0.0.1 to the
 * Galvenor stand-in: loco 3 is announced (the station does not know it), configured and driven
 * with an XOR-checked DRIVE frame, turnout 10 gets its TURNOUT_CONTROL frame, and a feedback
 * report of channel 3 turns feedback 3 on.
 */
public class GalvenorDeviceTest {

	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/**
	 * Narrows each int to a byte and compares whole frames, the check byte included, so any
	 * difference in one byte fails the match.
	 */
	private static boolean sent(GalvenorStation device, int... frame) {
		byte[] bytes = new byte[frame.length];
		for (int i = 0; i < frame.length; i++) {
			bytes[i] = (byte) frame[i];
		}
		return device.frames.stream().anyMatch(f -> Arrays.equals(f, bytes));
	}

	/** The masked speed byte of the last DRIVE frame to loco 3, -1 if none. */
	private static int drive(GalvenorStation device, int mask) {
		// Byte 1 is the check byte and is skipped. The last frame wins because `LocoChecks.last`
		// returns the latest match, or null when there is none.
		byte[] f = LocoChecks.last(device.frames, x -> x[0] == 0x61 && x[2] == 0 && x[3] == 3);
		return f == null ? -1 : f[4] & mask;
	}

	@Test
	public void drivesSwitchesAndReportsFeedback() throws Exception {
		GalvenorStation device = new GalvenorStation();
		try (SerialServer server = new SerialServer().addDevice("GALVENOR", () -> device)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			SerialConnection station = (SerialConnection) DeviceType.GALVENOR.createInterface();
			station.applySettings(SerialSettings.create("@127.0.0.1:GALVENOR", PortType.RS232, BaudRate.BAUD_57600,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS));
			layout.getPlan().filter(Collections.singletonList(station));
			RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, station));
			sensor.setAssignment(Address.single(3));
			assertTrue(layout.getTurntable().canAdd(sensor));
			Locomotive2 loco = LocoChecks.addLoco(layout, station, DccAddress.DEFAULT_ADDRESS);
			layout.connect();
			assertTrue(waitFor(station::isActive));

			// the last DRIVE frame (speed byte: bit 7 forward; 28 steps: 0 stop, 1 emergency stop, then
			// step + 3) and FUNCTION frame of F1 (bit 5 on) to loco 3
			LocoChecks.check(loco, () -> {
				int v = drive(device, 0x7F);
				// A value of 5 gives step 2. Values 0 to 3 clamp to stop, and the result is -1
				// when no DRIVE frame exists.
				return v < 0 ? -1 : Math.max(0, v - 3);
			}, () -> drive(device, 0x80) != 0, () -> {
				byte[] f = LocoChecks.last(device.frames,
						x -> x[0] == 0x62 && x[2] == 0 && x[3] == 3 && (x[4] & 0x1F) == 1);
				return f != null && (f[4] & 0x20) != 0;
			});
			// Byte 1 is the XOR of the other bytes: 0x64 ^ 0 ^ 3 ^ 0xD0 = 0xB7. The zero
			// contributes nothing, which is why it is left out of the expression.
			assertTrue(sent(device, 0x64, 0x64 ^ 3 ^ 0xD0, 0, 3, 0xD0)); // announced with all flags first

			TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, station));
			turnout.setAddressChain(AddressChain.of(10));
			layout.getRouteController().add(turnout);
			turnout.applyState(TurnoutState.DIVERGING);
			// Only the type byte 0x4A is matched; address and state bytes are not checked.
			assertTrue(waitFor(() -> device.frames.stream().anyMatch(f -> f[0] == 0x4A)));

			// 3 << 2 is 12: the channel sits above the two low bits, and bit 0 is left clear.
			device.report(MessageType.FEEDBACK_DATA.getCode(), 0, 3 << 2); // channel 3, bit 0 clear: selected
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			station.close();
		} finally {
			NetworkProvider.getInstance().closeEntries();
		}
	}
}
