/*
 * Drives the `FccDevice` driver end to end: a `SerialServer` routes "FCC" to an `FccCentral`. The
 * central keeps bus registers and records each loco command the driver sends as a byte array in
 * `locoCommands`, with the command in byte 1, the extension in byte 2 and the value in byte 3.
 * Before `connect`, the registers and handheld state are preset so the loco must land on extension
 * 16. After start-up and power-on, the test checks loco commands, feedback from a handheld, the
 * turnout bit and feedback from a register.
 */
package fcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import accessory.RailLayout;
import app.control.DeviceType;
import app.control.LocoChecks;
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
import stubs.devices.FccCentral;
import train.net.protocol.DccAddress;
import stubs.serial.SerialServer;

/**
 * An FCC interface on a layout, through the network serial server on 127.0.0.1 to the FCC central
 * stand-in: power goes on, DCC loco 3 (the central offers SX, SX2 and DCC in register 110) gets
 * extension 16 (handhelds hold 0-15) and speed commands on it (forward, then backward), F2 on and F1
 * off set on it by a handheld reach the loco, turnout 5 sets bit 4 of channel 1, and a register changed
 * on the bus, read by the event timer, turns its feedback on.
 */
public class FccDeviceTest {

	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	@Test
	public void drivesSwitchesAndReportsFeedback() throws Exception {
		// Cast to the concrete `FccDevice` rather than `SerialConnection` like the other
		// interfaces.
		FccDevice sx = (FccDevice) DeviceType.FCC.createInterface();
		FccCentral device = new FccCentral();
		try (SerialServer server = new SerialServer().addDevice("FCC", () -> device)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			sx.applySettings(SerialSettings.create("@127.0.0.1:FCC", PortType.RS232, BaudRate.BAUD_230400,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.NONE));
			layout.getPlan().filter(Collections.singletonList(sx));
			// channel 10, bit 2: the high byte of feedback module 5
			RollingStock sensor = layout.getTurntable().createAccessory("F75", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, sx));
			sensor.setAssignment(Address.single(75));
			assertTrue(layout.getTurntable().canAdd(sensor));
			device.set(0, 110, 4); // loco protocols: SX, SX2, DCC
			for (int a = 10; a < 26; a++) { // handhelds hold extensions 0-15 for DCC addresses 10-25
				// Each entry is the address shifted left two with bit 0 set, for example 10 gives
				// 41. Occupying all sixteen extensions pushes the new loco to extension 16.
				device.handheld(1, 0, a << 2 | 1, 1);
			}
			Locomotive2 loco = LocoChecks.addLoco(layout, sx, DccAddress.SHORT_ADDRESS);
			layout.connect();
			assertTrue(waitFor(sx::isActive));
			assertTrue(waitFor(() -> sx.getSettings().getCode() == 100)); // its start-up has run
			// Power-on is awaited separately, because an active link and a finished start-up do
			// not yet mean the central reports power.
			assertTrue(waitFor(device::isPowerOn));

			// on extension 16: the last speed command (3: speed; 19: speed, bit 7 backward, as the
			// extension table reads it; DCC: 0 stop, 1 emergency stop, then step + 1), the last
			// command 19 and the last F1-F16 command (22)
			LocoChecks.check(loco, () -> {
				byte[] c = LocoChecks.last(device.locoCommands, x -> (x[1] == 3 || x[1] == 19) && x[2] == 16);
				// Byte 3 masked to 0x7F, minus one: 0x05 gives step 4, and 0 or 1 clamp to stop.
				// The result is -1 when no command for extension 16 exists.
				return c == null ? -1 : Math.max(0, (c[3] & 0x7F) - 1);
			}, () -> {
				// Only command 19 is read for direction, because command 3 carries no direction
				// bit; bit 7 clear means forward.
				byte[] c = LocoChecks.last(device.locoCommands, x -> x[1] == 19 && x[2] == 16);
				return c != null && (c[3] & 0x80) == 0;
			}, () -> {
				byte[] c = LocoChecks.last(device.locoCommands, x -> x[1] == 22 && x[2] == 16);
				// F1 is bit 0 of the last command 22 on extension 16.
				return c != null && (c[3] & 1) != 0;
			});
			// The first recorded loco command must be the extension request, so it precedes every
			// speed or function command.
			byte[] request = device.locoCommands.get(0); // extension for DCC address 3 (3 << 2, direction bit)
			assertEquals(1, request[1]);
			// 3 << 2 | 1 is 13, built the same way as the preset handheld entries.
			assertEquals(3 << 2 | 1, request[3]);
			// Value 2 sets only bit 1, and bit n - 1 maps to function n. So the loco must report
			// F2 on and F1 off, overriding an F1 the check above may have left on.
			device.handheld(22, 16, 2, 0); // F1-F16 on extension 16: F2 on, F1 off
			assertTrue(waitFor(() -> loco.getSpeedProfile().getBit(2) && !loco.getSpeedProfile().getBit(1)));

			TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, sx));
			turnout.setAddressChain(AddressChain.of(5));
			layout.getRouteController().add(turnout);
			turnout.applyState(TurnoutState.DIVERGING);
			assertTrue(waitFor(() -> device.get(0, 1) != 0));
			// Exactly 0x10: bit 4 set and no other bit of channel 1.
			assertEquals(0x10, device.get(0, 1));

			device.set(0, 10, 0x04);
			// The feedback arrives only after the event timer reads the changed register, hence
			// the wait.
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			sx.close();
		} finally {
			NetworkProvider.getInstance().closeEntries();
		}
	}
}
