/*
 * Runs one drive-and-switch scenario against several serial command-station classes, each pointed
 * through a SerialServer on loopback at a P50xStation that records every command it receives. The
 * shared helper joins the station to an empty layout with one locomotive, connects, and waits
 * until the station is active. It then checks the recorded locomotive and function commands
 * through LocoChecks, adds a turnout at address 5 and waits for its switch command. Each test
 * passes a fresh station instance, and the finally block clears the network provider's entries so
 * the next test starts without leftover connections.
 */
package app.control.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.control.LocoChecks;
import c.a.m.d.serial.SerialConnection;
import java.util.Collections;

import org.junit.Test;

import accessory.RailLayout;
import app.control.DeviceType;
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
import stubs.devices.P50xStation;
import stubs.serial.SerialServer;
import train.net.protocol.DccAddress;

/**
 * The other P50X command stations (TWINCENTER, RAPTOR, MRDIRECT) on a layout, through the network serial
 * server on 127.0.0.1 to the P50X stand-in: loco 3 gets an XLok command, turnout 5 an XTrnt command.
 */
public class P50xFamilyDeviceTest {

	/**
	 * Every step depends on the one before: the port settings are applied before connect, and the
	 * locomotive and turnout commands are only checked once the station reports active.
	 */
	private static void drivesAndSwitches(SerialDeviceBase station) throws Exception {
		P50xStation device = new P50xStation();
		// The device is built outside the supplier so the test keeps a handle on the same instance
		// the server talks to and can read its recorded commands.
		try (SerialServer server = new SerialServer().addDevice("P50X", () -> device)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			// The port name carries the loopback host and the same key the device was registered
			// under with addDevice.
			station.applySettings(SerialSettings.create("@127.0.0.1:P50X", PortType.RS232, BaudRate.BAUD_9600,
					DataBits.DATA_8, StopBits.TWO_BITS, Parity.NONE, FlowControl.RTS_CTS));
			layout.getPlan().filter(Collections.singletonList(station));
			Locomotive2 loco = LocoChecks.addLoco(layout, station, DccAddress.DEFAULT_ADDRESS);
			layout.connect();
			// Polls at most 60 times at 50 ms, about 3 seconds; the assertion below fails if the
			// station is still inactive by then.
			for (int i = 0; i < 60 && !station.isActive(); i++) {
				Thread.sleep(50);
			}
			assertTrue(station.isActive());

			// the last LOK (flags: 0x20 forward) and FUNC (bit 0 F1) commands of loco 3
			LocoChecks.check(loco, () -> IntelliboxDeviceTest.step(device),
					() -> IntelliboxDeviceTest.lok(device, 4, 0x20) != 0, () -> {
				// Picks the last command whose first byte is 0x88 and whose next two bytes are 3
				// and 0, the locomotive's address; null when there is none, so the check fails
				// instead of throwing.
				byte[] f = LocoChecks.last(device.commands, c -> (c[0] & 0xff) == 0x88 && c[1] == 3 && c[2] == 0);
				return f != null && (f[3] & 1) != 0;
			});

			// The turnout is created only after the connection is up, so its switch command goes
			// straight to the live station.
			TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, station));
			turnout.setAddressChain(AddressChain.of(5));
			layout.getRouteController().add(turnout);
			turnout.applyState(TurnoutState.DIVERGING);
			// A null result means no command with first byte 0x90 arrived, which the next
			// assertion reports.
			byte[] trnt = device.await(0x90);
			assertNotNull(trnt);
			assertEquals(5, trnt[1] & 0xff); // address 5, low byte
			layout.close(); // as the program closes: a poll cut short by the close is only reported
		} finally {
			// Runs even when an assertion fails, so a broken test does not leave network entries
			// open for the following one.
			NetworkProvider.getInstance().closeEntries();
		}
	}

	@Test
	public void twinCenterDrivesAndSwitches() throws Exception {
		drivesAndSwitches(new TwinCenterDevice());
	}

	@Test
	public void raptorDrivesAndSwitches() throws Exception {
		drivesAndSwitches(new RaptorDevice());
	}

	@Test
	public void mrDirectDrivesAndSwitches() throws Exception {
		drivesAndSwitches(new SerialConnection());
	}

	@Test
	public void openDccDrivesAndSwitches() throws Exception {
		// The cast is needed because the helper takes a SerialDeviceBase; it fails if this device
		// type builds another kind of interface.
		drivesAndSwitches((SerialDeviceBase) DeviceType.OPEN_DCC.createInterface());
	}

	@Test
	public void tamsDrivesAndSwitches() throws Exception {
		drivesAndSwitches((SerialDeviceBase) DeviceType.TAMS.createInterface());
	}
}
