/*
 * Drives the BL_GBM16XN driver end to end: a `SerialServer` routes "GBM16" to a `Gbm16Module` that
 * records each received message as a byte array in `messages`. Feedback sensor 3 is bound to the
 * module's feedback item before `connect`. The test then waits for the identify and fast-status
 * requests, in any order. Finally it injects an unsolicited fast-status event through
 * `module.event` and waits for the sensor to switch on.
 */
package device.gbm16;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import accessory.RailLayout;
import app.control.DeviceType;
import app.control.SerialConnection;
import app.railway.control.Address;
import app.railway.control.ControlType;
import app.railway.control.FeedbackType;
import app.railway.control.RollingStock;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;
import nl.gallafen.communication.serial.network.NetworkProvider;
import stubs.devices.Gbm16Module;
import stubs.serial.SerialServer;

/**
 * A BL_GBM16XN interface on a layout, through the network serial server on 127.0.0.1 to the
 * GBM16XN stand-in: on start it asks for the identity and the fast status ('~'-framed, CRC-32
 * checked requests), and a fast-status event with channel 3 occupied by loc 5 turns feedback 3
 * on.
 */
public class Gbm16DeviceTest {

	/**
	 * Polls at most 100 times with 50 ms sleeps, then evaluates once more so that a late change
	 * still counts.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	private static boolean requested(Gbm16Module module, Gbm16MessageType type) {
		// Looks at byte 7 for the type code and requires byte 6 to be zero. Any matching message
		// counts, so repeated requests pass as well.
		return module.messages.stream().anyMatch(m -> m[7] == type.getCode() && m[6] == 0);
	}

	@Test
	public void connectsAndReportsFeedback() throws Exception {
		Gbm16Module module = new Gbm16Module();
		try (SerialServer server = new SerialServer().addDevice("GBM16", () -> module)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			SerialConnection gbm = (SerialConnection) DeviceType.BL_GBM16XN.createInterface();
			gbm.applySettings(SerialSettings.create("@127.0.0.1:GBM16", PortType.RS232, BaudRate.BAUD_115200,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.NONE));
			layout.getPlan().filter(Collections.singletonList(gbm));
			RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, gbm));
			sensor.setAssignment(Address.single(3));
			// `canAdd` must accept the sensor before `connect`; otherwise the layout would have no
			// feedback to switch.
			assertTrue(layout.getTurntable().canAdd(sensor));
			layout.connect();
			assertTrue(waitFor(gbm::isActive));
			// The two requests are checked one after another but their order is not, since each
			// wait scans all recorded messages.
			assertTrue(waitFor(() -> requested(module, Gbm16MessageType.IDENTIFY)));
			assertTrue(waitFor(() -> requested(module, Gbm16MessageType.FAST_STAT_GET)));

			// 4 bytes, trip counter, status, 16 channel words (bit 15: occupied, low bits: loc), 3 bytes
			byte[] stat = new byte[4 + 2 + 2 + 32 + 3];
			// Offset 8 + 2 * 2 = 12 is the third word, channel 3 when counting from 1. With the
			// high byte first, 0x80 sets bit 15 (occupied).
			stat[8 + 2 * 2] = (byte) 0x80;
			// The low byte carries loc 5, which makes the whole word 0x8005.
			stat[8 + 2 * 2 + 1] = 5;
			module.event(Gbm16MessageType.FAST_STAT_NFC.getCode(), stat);
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			gbm.close();
		} finally {
			NetworkProvider.getInstance().closeEntries();
		}
	}
}
