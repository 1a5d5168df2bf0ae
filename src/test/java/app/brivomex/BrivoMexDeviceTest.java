/*
 * Runs one scenario against four BrivoMex transports: a USB serial port through the network serial
 * server, a TCP client, a text line server and a multicast group on the loopback interface. The
 * shared drivesSwitchesAndReports builds the layout with a feedback sensor and loco 3, connects
 * and then checks the frames the station recorded. These cover loco speed, direction and F1, the
 * slot in LOCO_SPD, the SW_STATE query when the turnout is added, and the SW_REQ when it is
 * switched. Last, it checks that an input report sets the sensor. Each test only sets up its
 * transport and closes its server afterwards.
 */
package app.brivomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import accessory.RailLayout;
import app.control.BaseConnection;
import app.control.LocoChecks;
import app.control.SpeedStepConverter;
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
import stubs.devices.BrivoMexStation;
import stubs.serial.SerialServer;
import train.net.protocol.DccAddress;

/**
 * BrivoMex interfaces on a layout against the slot-protocol stand-in: INTELLIBOX_USB (the serial
 * BRIVOMEX driver with its USB settings) through the network serial server, BRIVOMEX_TCP on a
 * loopback TCP port, BRIVOMEX_SERVER to a text line server on a loopback port and BRIVOMEX_MC in
 * a multicast group on the loopback interface. Each reads
 * loco 3's slot and sets its speed (LOCO_SPD), switches turnout 5 (SW_REQ) and takes an input
 * report (INPUT_REP) as feedback 3.
 */
public class BrivoMexDeviceTest {

	/**
	 * Up to 60 polls at 50 ms, about 3 s, then one last check.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/**
	 * Returns the first recorded frame whose first byte equals the opcode, or null if none arrived
	 * in time. The one-element array carries the match out of the lambda, which cannot assign a
	 * local.
	 */
	private static byte[] await(BrivoMexStation station, int opcode) throws InterruptedException {
		byte[][] found = new byte[1][];
		waitFor(() -> {
			for (byte[] f : station.frames) {
				if ((f[0] & 0xFF) == opcode) {
					found[0] = f;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** The direction and function byte of the last LOCO_DIRF to slot 1, 0 if none. */
	private static int dirf(BrivoMexStation station) {
		// Picks the latest frame with first byte 0xA1 and slot byte 1; the byte is returned
		// unmasked and callers test only bits 5 and 0.
		byte[] f = LocoChecks.last(station.frames, x -> (x[0] & 0xFF) == 0xA1 && x[1] == 1);
		return f == null ? 0 : f[2];
	}

	private static void drivesSwitchesAndReports(BaseConnection device, BrivoMexStation station) throws Exception {
		RailLayout layout = RailLayout.createEmpty();
		layout.pause(); // starts the stores' listeners
		layout.getPlan().filter(Collections.singletonList(device));
		RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
		sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, device));
		sensor.setAssignment(Address.single(3));
		assertTrue(layout.getTurntable().canAdd(sensor));
		Locomotive2 loco = LocoChecks.addLoco(layout, device, DccAddress.DEFAULT_ADDRESS);
		layout.connect();
		assertTrue(waitFor(device::isActive));

		// slot 1, the first the station hands out: the last LOCO_SPD (0 stop, 1 emergency stop, then
		// 128 steps, here for a 28-step decoder) and LOCO_DIRF (bit 5 backward, bit 0 F1; none yet:
		// forward)
		LocoChecks.check(loco, () -> {
			// The latest LOCO_SPD to slot 1 is turned into a 28-step value; -1 means none has been
			// sent yet.
			byte[] f = LocoChecks.last(station.frames, x -> (x[0] & 0xFF) == 0xA0 && x[1] == 1);
			return f == null ? -1 : SpeedStepConverter.stepToSpeed(f[2], 28);
		}, () -> (dirf(station) & 0x20) == 0, () -> (dirf(station) & 1) != 0);
		// The first LOCO_SPD is awaited here only to read its slot byte.
		byte[] spd = await(station, 0xA0);
		assertEquals(1, spd[1]); // slot of loco 3

		TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
		turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, device));
		turnout.setAddressChain(AddressChain.of(5));
		layout.getRouteController().add(turnout);
		byte[] state = await(station, 0xBC); // the added turnout's state is asked for (SW_STATE)
		assertNotNull(state);
		assertEquals(4, state[1]); // wire address 5 - 1
		turnout.applyState(TurnoutState.DIVERGING);
		// The switch request carries the same wire address as the state query before it.
		byte[] sw = await(station, 0xB0);
		assertNotNull(sw);
		assertEquals(4, sw[1]); // wire address 5 - 1

		station.send(0xB2, 0x01, 0x10, 0); // input 3 (pair 1, first input), level on
		assertTrue(waitFor(() -> sensor.getState().isOn()));
		device.close();
	}

	@Test
	public void intelliboxUsbOverTheSerialLine() throws Exception {
		BrivoMexStation station = new BrivoMexStation();
		try (SerialServer server = new SerialServer().addDevice("IBUSB", () -> station)) {
			IntelliboxUsbPort device = new IntelliboxUsbPort();
			device.applySettings(SerialSettings.create("@127.0.0.1:IBUSB", PortType.RS232, BaudRate.BAUD_115200,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.NONE));
			drivesSwitchesAndReports(device, station);
		} finally {
			NetworkProvider.getInstance().closeEntries();
		}
	}

	@Test
	public void tcpClient() throws Exception {
		try (BrivoMexStation.TcpServer server = new BrivoMexStation.TcpServer()) {
			BrivoMexTcpClient device = new BrivoMexTcpClient();
			// The port comes from the server, which listens on a loopback port of its own.
			device.setAddress(HostPort.of("127.0.0.1", server.getPort()));
			drivesSwitchesAndReports(device, server.station);
		}
	}

	@Test
	public void lineServer() throws Exception {
		try (BrivoMexStation.LineServer server = new BrivoMexStation.LineServer()) {
			BrivoMexTcpServer device = new BrivoMexTcpServer();
			device.setAddress(HostPort.of("127.0.0.1", server.getPort()));
			drivesSwitchesAndReports(device, server.station);
		}
	}

	@Test
	public void multicastGroupOnTheLoopbackInterface() throws Exception {
		// the loopback interface has no MULTICAST flag, but a group joined on it and sent to
		// through it stays on this machine
		NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
		InetAddress group = InetAddress.getByName("239.255.12.35");
		int port;
		// Binds an ephemeral loopback port and closes it right away, only to learn a free port
		// number for the group.
		try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		try (BrivoMexStation.MulticastMember member = new BrivoMexStation.MulticastMember(group, port, lo)) {
			BrivoMexSystem device = new BrivoMexSystem();
			// The third HostPort part gives the loopback interface's name, the same interface the
			// member joined the group on.
			device.setAddress(HostPort.of(group.getHostAddress(), port, lo.getName()));
			drivesSwitchesAndReports(device, member.station);
		}
	}
}
