/*
 * Connects a CdbPcDevice to a CanPcInterface that SerialServer serves on the loopback network
 * serial port, with one occupancy sensor on feedback address 3. The test checks the order of the
 * text lines the interface receives and that an input report it pushes switches the sensor on. The
 * device is set up before layout.connect(). The test first waits for the "s" line, so the report
 * is sent only after the earlier lines have gone out. Because the interface is created outside
 * try-with-resources, only the server is closed automatically.
 */
package app.can.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import accessory.RailLayout;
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
import stubs.devices.CanPcInterface;
import stubs.serial.SerialServer;

/**
 * A CDB_PC feedback interface on a layout, through the network serial server on 127.0.0.1 to the
 * CAN-PC stand-in: it registers, reads the version and the module count, and an input report the
 * interface sends (module 1, input 3) turns feedback 3 on.
 */
public class CdbPcDeviceTest {

	/**
	 * Polls up to 60 times with 50 ms pauses (about 3 seconds) and returns the condition's value
	 * after the last check.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	@Test
	public void connectsAndReportsFeedback() throws Exception {
		CanPcInterface device = new CanPcInterface();
		try (SerialServer server = new SerialServer().addDevice("CDB", () -> device)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			CdbPcDevice cdb = new CdbPcDevice();
			cdb.applySettings(SerialSettings.create("@127.0.0.1:CDB", PortType.RS232, BaudRate.BAUD_9600,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS));
			// The plan has to know cdb before getItemOf can look up its items below.
			layout.getPlan().filter(Collections.singletonList(cdb));
			// its session serves feedbacks only: the layout offers it for no accessory
			assertNull(layout.getPlan().getItemOf(ControlType.ACCESSORIES, cdb));
			RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, cdb));
			sensor.setAssignment(Address.single(3));
			assertTrue(layout.getTurntable().canAdd(sensor));
			layout.connect();
			assertTrue(waitFor(cdb::isActive));
			// Waits until the interface has received the "s" line, then checks the first two
			// lines: "w" must come before "v".
			assertTrue(waitFor(() -> device.lines.contains("s")));
			assertEquals("w", device.lines.get(0)); // register first
			assertEquals("v", device.lines.get(1));

			// 0x0004 sets bit 2, the third input, so module 1 input 3 is expected on feedback
			// address 3.
			device.setInputs(1, 0x0004); // module 1, input 3
			device.sendInputs();
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			// cdb is closed inside the try, so on a failed assertion only the provider entries and
			// the server are closed.
			cdb.close();
		} finally {
			NetworkProvider.getInstance().closeEntries();
		}
	}
}
