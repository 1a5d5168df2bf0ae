/*
 * Connects a CalneVanSerialPort through the network serial server to a root node and checks loco,
 * turnout and feedback traffic. The node records every message it receives. await returns the
 * first message of a given type, and drive returns the latest drive command to loco 3 for one
 * function group. dump prints all messages as assertion text, so a failure shows the whole
 * exchange. The sensor and loco are bound before connecting, the turnout afterwards.
 */
package app.calnevan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import accessory.RailLayout;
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
import stubs.devices.CalneVanNode;
import stubs.serial.SerialServer;
import train.net.protocol.DccAddress;

/**
 * A CALNEVAN interface on a layout, through the network serial server on 127.0.0.1 to the root
 * node stand-in (a command station with occupancy ports): it finds the node (magic, unique id,
 * features), drives loco 3 (CS_DRIVE), switches turnout 5 (CS_ACCESSORY) and takes an occupancy
 * event (BM_OCC) as feedback 3.
 */
public class CalneVanDeviceTest {

	/**
	 * Up to 100 polls of 50 ms, about 5 s, then a final check.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/**
	 * The message type is byte 2. The one-element array hands the match out of the lambda, and
	 * null means none arrived in time.
	 */
	private static byte[] await(CalneVanNode node, int type) throws InterruptedException {
		byte[][] found = new byte[1][];
		waitFor(() -> {
			for (byte[] m : node.messages) {
				if ((m[2] & 0xFF) == type) {
					found[0] = m;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** The last drive command to loco 3 with the group bit, or null. */
	private static byte[] drive(CalneVanNode node, int group) {
		// Bytes 3 and 4 must be 3 and 0 for loco 3, and byte 6 must carry the requested group bit.
		return LocoChecks.last(node.messages,
				m -> (m[2] & 0xFF) == CalneVanNode.CS_DRIVE && m[3] == 3 && m[4] == 0 && (m[6] & group) != 0);
	}

	private static String dump(CalneVanNode node) {
		StringBuilder sb = new StringBuilder();
		for (byte[] m : node.messages) {
			sb.append(Arrays.toString(m)).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void switchesAndReportsFeedback() throws Exception {
		CalneVanNode node = new CalneVanNode();
		try (SerialServer server = new SerialServer().addDevice("CV", () -> node)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			CalneVanSerialPort cv = new CalneVanSerialPort();
			cv.applySettings(SerialSettings.create("@127.0.0.1:CV", PortType.RS232, BaudRate.BAUD_115200,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS));
			layout.getPlan().filter(Collections.singletonList(cv));
			RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, cv));
			sensor.setAssignment(Address.single(3));
			assertTrue(layout.getTurntable().canAdd(sensor));
			Locomotive2 loco = LocoChecks.addLoco(layout, cv, DccAddress.DEFAULT_ADDRESS);
			layout.connect();
			assertTrue(dump(node), waitFor(cv::isActive));

			// the last CS_DRIVE to loco 3 with the speed (group bit 0; speed byte: bit 7 forward, 1
			// emergency stop, then 126 steps, 4.5 to a step of the 28-step decoder) and with F0-F4
			// (group bit 1; bit 0 F1)
			LocoChecks.check(loco, () -> {
				byte[] m = drive(node, 1);
				int v = m == null ? -1 : m[7] & 0x7F;
				// Maps the 126-step wire speed to the 28-step scale. Values 0 and 1 give 0;
				// otherwise the result is (v - 2) * 2 / 9 + 1, so 11 gives 3 and 127 gives 28. -1
				// means no command yet.
				return v < 0 ? -1 : v < 2 ? 0 : (v - 2) * 2 / 9 + 1;
			}, () -> {
				byte[] m = drive(node, 1);
				// Bit 7 of the speed byte set means forward.
				return m != null && (m[7] & 0x80) != 0;
			}, () -> {
				byte[] m = drive(node, 2);
				// F1 is bit 0 of byte 8 in the F0-F4 group command.
				return m != null && (m[8] & 1) != 0;
			});

			TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, cv));
			turnout.setAddressChain(AddressChain.of(5));
			layout.getRouteController().add(turnout);
			turnout.applyState(TurnoutState.DIVERGING);
			// The first CS_ACCESSORY is taken; the turnout was added and switched just before.
			byte[] acc = await(node, CalneVanNode.CS_ACCESSORY);
			assertNotNull(dump(node), acc);
			// wire number 5 - 1 + 4 (the accessory address offset, on by default), output active (bit 5)
			assertTrue(dump(node), acc[3] == 8 && acc[4] == 0 && (acc[5] & 0x20) != 0);

			node.send((byte) 0, (byte) 0, (byte) 160, (byte) 2); // BM_OCC: port 2, the node's third feedback
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			cv.close();
		} finally {
			NetworkProvider.getInstance().closeEntries();
		}
	}
}
