/*
 * Drives the SPROG driver end to end: a `SerialServer` hands the connection named "SPROG" to a
 * `SprogAdapter`, and every text line the driver writes lands in `device.lines`. All checks read
 * that list. The station's settings, plan filter and loco must be in place before
 * `layout.connect()`, and each assertion waits for the asynchronous driver. The loco is checked
 * first, through `LocoChecks`, then the F0 flag, then a turnout added after the connection is up.
 */
package c.a.m.railcontrol.sprog;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import accessory.RailLayout;
import app.control.DeviceType;
import app.control.LocoChecks;
import app.control.SerialConnection;
import app.railway.control.AddressChain;
import app.railway.control.ControlType;
import app.railway.control.Locomotive2;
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
import stubs.devices.SprogAdapter;
import train.net.protocol.DccAddress;
import stubs.serial.SerialServer;

/**
 * A SPROG interface on a layout, through the network serial server on 127.0.0.1 to the SPROG
 * stand-in: it reads the version, sets the mode and powers the track, loco 3 (DCC) gets
 * 14-step speed packets (F0 in them) and function packets, and turnout 5 a DCC accessory packet
 * ("O hh hh" lines; the adapter adds the checksum).
 */
public class SprogDeviceTest {

	/**
	 * Polls at most 100 times with 50 ms sleeps, about five seconds in all. It then evaluates the
	 * condition once more, so a condition that turns true during the last sleep still passes.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/** The instruction byte of the last packet to loco 3 that is the value under the mask, -1 if none. */
	private static int packet(SprogAdapter device, int mask, int value) {
		// Scans from the newest line backwards, so the most recent matching packet wins over older
		// ones.
		for (int i = device.lines.size() - 1; i >= 0; i--) {
			String l = device.lines.get(i);
			// The pattern accepts only two-byte packets to short address 03, and `substring(5)` is
			// the instruction byte's hex. Mask 0xC0 with value 0x40 selects 01xxxxxx speed
			// packets, while mask 0xE0 with 0x80 selects 100xxxxx function packets.
			if (l.matches("O 03 [0-9A-F]{2}") && (Integer.parseInt(l.substring(5), 16) & mask) == value) {
				return Integer.parseInt(l.substring(5), 16);
			}
		}
		return -1;
	}

	@Test
	public void drivesAndSwitches() throws Exception {
		SprogAdapter device = new SprogAdapter();
		// The adapter is created outside the supplier, so the test keeps a handle on the same
		// instance that receives the lines.
		try (SerialServer server = new SerialServer().addDevice("SPROG", () -> device)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			// The name after the colon in the port string must match the name given to
			// `addDevice`.
			SerialConnection station = (SerialConnection) DeviceType.SPROG.createInterface();
			station.applySettings(SerialSettings.create("@127.0.0.1:SPROG", PortType.RS232, BaudRate.BAUD_9600,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.NONE));
			layout.getPlan().filter(Collections.singletonList(station));
			Locomotive2 loco = LocoChecks.addLoco(layout, station, DccAddress.SHORT_ADDRESS); // a DCC decoder, 14 speed steps
			layout.connect();
			// `connect` returns before the link is up, so activity and track power are awaited
			// instead of asserted at once.
			assertTrue(waitFor(station::isActive));
			// The message argument prints every received line when the wait times out.
			assertTrue(device.lines.toString(), waitFor(() -> device.lines.contains("+"))); // track power on

			// the last speed packet to loco 3 (01DLSSSS: D forward, L F0, SSSS 0-1 stop, then steps
			// 1-14) and F1-F4 packet (100DDDDD: bit 0 F1)
			LocoChecks.check(loco, () -> {
				int p = packet(device, 0xC0, 0x40);
				// Steps start at SSSS 2, so 0x45 (SSSS 5) gives step 4, and both 0 and 1 clamp to
				// stop. The result is -1 when no speed packet has been sent.
				return p < 0 ? -1 : Math.max(0, (p & 0x0F) - 1);
			}, () -> (packet(device, 0xC0, 0x40) & 0x20) != 0, () -> {
				// F1 is bit 0 of the 100DDDDD group, so 0x81 counts as on and 0x80 as off.
				int f = packet(device, 0xE0, 0x80);
				return f >= 0 && (f & 1) != 0;
			});
			loco.setFlag(0, true); // goes out in the speed packet, with the loco's step
			// 0x50 is 0101 0000: L (F0) is set, D is clear and the speed bits are 0000. So this
			// passes only once the loco's current step is stop and its direction leaves D clear.
			assertTrue(device.lines.toString(), waitFor(() -> packet(device, 0xC0, 0x40) == 0x50));

			TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			// The turnout's target is the station's accessory item in the plan, so its state
			// change goes out through this same serial link.
			turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, station));
			turnout.setAddressChain(AddressChain.of(5));
			layout.getRouteController().add(turnout);
			turnout.applyState(TurnoutState.DIVERGING);
			// Only the first byte and the high nibble of the second are matched, so any low bits
			// of the second byte are accepted.
			assertTrue(waitFor(() -> device.lines.stream().anyMatch(l -> l.startsWith("O 82 F"))));
			station.close();
		} finally {
			// Runs even when an assertion fails, so the provider's network entries do not carry
			// over into later tests.
			NetworkProvider.getInstance().closeEntries();
		}
	}
}
