/*
 * Runs one scenario against RmxServant for both connections: the serial RmxSerialConnection
 * through SerialServer, and RmxNetConnection to the servant's TCP server. The scenario checks the
 * loco with LocoChecks.check, using the unit's last frames, then a turnout and a feedback
 * register. Frame byte 2 is the frame type, and the data starts at byte 3 (serial) or after a
 * two-byte address (network). Where the loco's data byte sits therefore depends on the connection
 * type. A third test sets a speed right after connecting and checks that it still outlasts the
 * start-up's own speed frames.
 */
package app.command.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;

import accessory.RailLayout;
import app.control.BaseConnection;
import app.control.DeviceType;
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
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;
import nl.gallafen.communication.serial.network.NetworkProvider;
import stubs.devices.RmxServant;
import stubs.serial.SerialServer;
import train.net.protocol.SelectrixAddress;

/**
 * RMX (serial, through the network serial server on 127.0.0.1) and RMX_NET (TCP on 127.0.0.1) on
 * a layout against the RMX unit stand-in: power goes on, loco 3 gets a speed request (RMX: on the
 * multiplex channel the unit gave it; RMX_NET: by its address), turnout 5 sets bit 4 of channel 1
 * on bus 1, and a register of bus 1 reported by the unit turns its feedback on.
 */
public class RmxDeviceTest {

	/**
	 * Polls up to 100 times with 50 ms pauses (about 5 seconds) and returns the condition's value
	 * after the last check.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/** The first frame the unit got that matches, waiting for it; null if none came. */
	private static byte[] frame(List<byte[]> frames, Predicate<byte[]> which) throws InterruptedException {
		// If the wait times out, the stream below finds nothing and the method returns null.
		waitFor(() -> frames.stream().anyMatch(which));
		return frames.stream().filter(which).findFirst().orElse(null);
	}

	/** The byte at the index of the last frame of the type, or none. */
	private static int last(RmxServant unit, int type, int index, int none) {
		// The index is read as a signed byte, which is enough for the small steps and flags
		// checked here.
		byte[] f = LocoChecks.last(unit.frames, x -> x[2] == type);
		return f == null ? none : f[index];
	}

	private static void drivesSwitchesAndReportsFeedback(BaseConnection rmx, RmxServant unit) throws Exception {
		RailLayout layout = RailLayout.createEmpty();
		layout.pause(); // starts the stores' listeners
		layout.getPlan().filter(Collections.singletonList(rmx));
		// channel 10, bit 2: the high byte of feedback module 5
		RollingStock sensor = layout.getTurntable().createAccessory("F75", "", FeedbackType.OCCUPANCY);
		sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, rmx));
		sensor.setAssignment(Address.single(75));
		assertTrue(layout.getTurntable().canAdd(sensor));
		Locomotive2 loco = LocoChecks.addLoco(layout, rmx, SelectrixAddress.PLAIN);
		layout.connect();
		assertTrue(waitFor(rmx::isActive));
		assertTrue(waitFor(() -> rmx.getSettings().getCode() == 100)); // its start-up has run
		assertTrue(waitFor(unit::isPowerOn));

		// On RMX_NET the loco is addressed by two address bytes instead of one channel byte, so
		// every data byte sits one place later.
		boolean network = rmx.getType() == DeviceType.RMX_NET;
		// RMX: channel, then step, direction (1 backward) or three function bytes (F0 first);
		// RMX_NET: address high, low, then the same
		int data = network ? 5 : 4;
		// Step is the data byte of the last type-36 frame (-1 if none), forward means the next
		// byte is 0, and F1 is bit 1 of the first type-40 data byte (0, so off, if none).
		LocoChecks.check(loco, () -> last(unit, 36, data, -1), () -> last(unit, 36, data + 1, -1) == 0,
				() -> (last(unit, 40, data, 0) & 2) != 0);
		byte[] speed = frame(unit.frames, f -> f[2] == 36);
		if (network) {
			// Address high byte at 3 and low byte at 4: 0 << 8 | 3 gives 3.
			assertEquals(3, speed[3] << 8 | speed[4]);
		} else {
			byte[] channel = frame(unit.frames, f -> f[2] == 32); // the channel of address 3 asked for: 1
			assertEquals(3, channel[3] << 8 | channel[4]);
			// The speed goes out on channel 1, the answer to the type-32 request for address 3,
			// not on the address itself.
			assertEquals(1, speed[3]);
		}

		TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
		turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, rmx));
		turnout.setAddressChain(AddressChain.of(5));
		layout.getRouteController().add(turnout);
		turnout.applyState(TurnoutState.DIVERGING);
		assertTrue(waitFor(() -> unit.get(1, 1) != 0));
		// Address 5 sets bit 4 of channel 1 on bus 1, and no other bit: 1 << 4 = 0x10.
		assertEquals(0x10, unit.get(1, 1));

		// Bus 1, channel 10, bit 2 (0x04) must turn on feedback 75.
		unit.set(1, 10, 0x04);
		assertTrue(waitFor(() -> sensor.getState().isOn()));
		rmx.close();
	}

	@Test
	public void rmxDrivesSwitchesAndReportsFeedback() throws Exception {
		RmxSerialConnection rmx = (RmxSerialConnection) DeviceType.RMX.createInterface();
		RmxServant unit = new RmxServant();
		try (SerialServer server = new SerialServer().addDevice("RMX", () -> unit)) {
			rmx.applySettings(SerialSettings.create("@127.0.0.1:RMX", PortType.RS232, BaudRate.BAUD_115200,
					DataBits.DATA_8, StopBits.TWO_BITS, Parity.NONE, FlowControl.NONE));
			drivesSwitchesAndReportsFeedback(rmx, unit);
		} finally {
			NetworkProvider.getInstance().closeEntries();
		}
	}

	@Test
	public void rmxNetDrivesSwitchesAndReportsFeedback() throws Exception {
		RmxNetConnection rmx = (RmxNetConnection) DeviceType.RMX_NET.createInterface();
		// The TCP server picks its own port and closes at the end of the try. No network serial
		// entries are opened here.
		try (RmxServant.TcpServer unit = new RmxServant.TcpServer()) {
			rmx.setAddress(HostPort.of("127.0.0.1", unit.getPort()));
			drivesSwitchesAndReportsFeedback(rmx, unit.servant);
		}
	}

	/** A speed set while the start-up still runs goes out after the start-up's own speeds. */
	@Test
	public void speedDuringStartUpIsSentAfterIt() throws Exception {
		RmxSerialConnection rmx = (RmxSerialConnection) DeviceType.RMX.createInterface();
		RmxServant unit = new RmxServant();
		try (SerialServer server = new SerialServer().addDevice("RMX", () -> unit)) {
			rmx.applySettings(SerialSettings.create("@127.0.0.1:RMX", PortType.RS232, BaudRate.BAUD_115200,
					DataBits.DATA_8, StopBits.TWO_BITS, Parity.NONE, FlowControl.NONE));
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			layout.getPlan().filter(Collections.singletonList(rmx));
			Locomotive2 loco = LocoChecks.addLoco(layout, rmx, SelectrixAddress.PLAIN);
			layout.connect();
			assertTrue(waitFor(rmx::isActive));
			// The speed is set right after the connection turns active, while the start-up is
			// still sending its frames.
			loco.setSpeed(50.0F);
			// the start-up ends with channel 1 set (type 3); the last speed request (type 36) is the 50
			assertTrue(waitFor(() -> unit.frames.stream().anyMatch(f -> f[2] == 3 && f[3] == 1)
					&& unit.frames.stream().filter(f -> f[2] == 36).reduce((a, b) -> b).get()[4] > 0));
			rmx.close();
		} finally {
			NetworkProvider.getInstance().closeEntries();
		}
	}
}
