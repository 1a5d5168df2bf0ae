/*
 * Runs the same driving and switching scenario over an MX10 network interface and over an MX10
 * serial interface reached through the serial server; both share drivesAndSwitches, which returns
 * the layout. Commands are read back from station.messages, the raw frames the station recorded,
 * by matching fixed byte positions for group, command and address. The network run then adds an
 * MX8 output accessory on chain number 20 and checks that a station event moves it to diverging.
 * Serial provider entries are closed in finally.
 */
package app.feedback;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.junit.Test;

import accessory.RailLayout;
import app.control.BaseConnection;
import app.control.LocoChecks;
import app.discovery.HostPort;
import app.railway.control.AccessoryDeviceType;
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
import stubs.devices.Mx10Station;
import stubs.serial.SerialServer;
import train.net.protocol.DccAddress;

/**
 * An MX10N interface on a layout, pointed at the MX10 stand-in on loopback (local port chosen by
 * the system), or an MX10S interface through the network serial server on 127.0.0.1, greets the station, drives locomotive 3 (vehicle group) and switches turnout 13
 * diverging and straight (accessory group); the station's accessory events for it set the turnout.
 * On MX10N, the station's event for signal-chain number 20 sets the MX8 output accessory on that number.
 */
public class Mx10DeviceTest {

	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart, about five seconds.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/** The masked data after the address word of the last vehicle command of the type to loco 3, -1 if none. */
	private static int data(Mx10Station station, int type, int mask) {
		// A vehicle command to loco 3 has 0x02 at byte 4, type << 2 | 1 at byte 5, and address 3
		// as low byte 3 and high byte 0 at bytes 8 and 9.
		byte[] m = LocoChecks.last(station.messages,
				x -> x.length >= 12 && x[4] == 0x02 && x[5] == (type << 2 | 1) && x[8] == 3 && x[9] == 0);
		// Data is the little-endian word at bytes 10 and 11, with byte 12 as bits 16 to 23 when
		// present. Bytes 0x01, 0x00, 0x01 give 0x010001, the value the function check expects.
		return m == null ? -1 : (m[10] & 0xff | (m[11] & 0xff) << 8 | (m.length > 12 ? (m[12] & 0xff) << 16 : 0)) & mask;
	}

	@Test
	public void drivesAndSwitches() throws Exception {
		try (Mx10Station station = new Mx10Station()) {
			Mx10NetworkDevice mx10 = new Mx10NetworkDevice();
			mx10.setAddress(HostPort.of("127.0.0.1", station.getPort()));
			// Local port 0 lets the system choose the interface's port.
			mx10.setLocalPort(0);
			RailLayout layout = drivesAndSwitches(mx10, station);
			// an MX8 output accessory on signal-chain number 20: the station reports address
			// 0x5041 + (20 - 1) / 16, port ((20 - 1) % 16) * 2 red
			TrackElement chained = layout.getRouteController().createPlatform("T2", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			chained.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, mx10));
			chained.setDeviceType(AccessoryDeviceType.MX8);
			chained.setAddressChain(AddressChain.of(20));
			layout.getRouteController().add(chained);
			// For chain number 20, (20 - 1) / 16 = 1 gives 0x5041 + 1 = 0x5042, and ((20 - 1) %
			// 16) * 2 = 3 * 2 = 6 is the port passed here.
			station.mx10Feedback(0x5042, 6, 1);
			assertTrue(waitFor(() -> chained.getState() == TurnoutState.DIVERGING));
			mx10.close();
		}
	}

	@Test
	public void serialDrivesAndSwitches() throws Exception {
		Mx10Station station = Mx10Station.serial();
		// The supplier always returns the same station, so its recorded messages are the ones read
		// below.
		try (SerialServer server = new SerialServer().addDevice("MX10", () -> station)) {
			Mx10SerialDevice mx10 = new Mx10SerialDevice();
			mx10.applySettings(SerialSettings.create("@127.0.0.1:MX10", PortType.RS232, BaudRate.BAUD_19200,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS));
			drivesAndSwitches(mx10, station);
			mx10.close();
		} finally {
			NetworkProvider.getInstance().closeEntries();
		}
	}

	private static RailLayout drivesAndSwitches(BaseConnection mx10, Mx10Station station) throws Exception {
		RailLayout layout = RailLayout.createEmpty();
		layout.pause(); // starts the stores' listeners
		layout.getPlan().filter(Collections.singletonList(mx10));
		Locomotive2 loco = LocoChecks.addLoco(layout, mx10, DccAddress.DEFAULT_ADDRESS);
		layout.connect();
		assertTrue(waitFor(mx10::isActive));

		// the last speed (data word: 0x3FF speed, the nearest of the decoder's 28 steps; 0x400
		// backward, 0x8000 stop) and function (number, state) commands of loco 3
		LocoChecks.check(loco, () -> {
			int v = data(station, 2, 0x3FF);
			// Scales data 0 to 1023 onto 28 steps and rounds: 511 * 28 / 1023 is about 13.99,
			// which gives step 14. -1 means no speed command was found.
			return v < 0 ? -1 : Math.round(v * 28 / 1023f);
		}, () -> data(station, 2, 0x400) == 0,
				() -> data(station, 4, 0xFFFFFF) == (1 << 16 | 1));


		TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
		turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, mx10));
		turnout.setAddressChain(AddressChain.of(13));
		layout.getRouteController().add(turnout);
		// accessory group, address 4, CMD; data: decoder word 0x3000 + (13 - 1 + offset 4) / 4, the
		// port byte (output pair 0, +1 green) of the last one switching on
		IntSupplier port = () -> {
			// (13 - 1 + 4) / 4 = 4, so the decoder word is 0x3004, stored as low byte 4 then 0x30.
			// x[11] == 1 keeps only commands that switch an output on.
			byte[] m = LocoChecks.last(station.messages, x -> x.length >= 12 && x[4] == 0x01 && x[5] == (4 << 2 | 1)
					&& x[8] == 4 && x[9] == 0x30 && x[11] == 1);
			return m == null ? -1 : m[10];
		};
		turnout.applyState(TurnoutState.DIVERGING);
		// Diverging must send output pair 0 (red), and straight must send port byte 1 (green);
		// each time the turnout's own state must follow as well.
		assertTrue(waitFor(() -> port.getAsInt() == 0 && turnout.getState() == TurnoutState.DIVERGING));
		turnout.applyState(TurnoutState.STRAIGHT);
		assertTrue(waitFor(() -> port.getAsInt() == 1 && turnout.getState() == TurnoutState.STRAIGHT));
		// the station reports decoder 0x3004, output pair 0 red, then green: turnout 13 follows
		station.mx10Feedback(0x3004, 0, 1);
		assertTrue(waitFor(() -> turnout.getState() == TurnoutState.DIVERGING));
		station.mx10Feedback(0x3004, 1, 1);
		assertTrue(waitFor(() -> turnout.getState() == TurnoutState.STRAIGHT));
		return layout;
	}
}
