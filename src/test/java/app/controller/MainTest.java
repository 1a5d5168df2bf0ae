package app.controller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import app.control.ControlInterface;
import app.control.NetworkConnection;
import app.discovery.HostPort;
import app.project.ProjectFile;
import app.railway.control.Block;
import app.railway.control.Block3;
import app.railway.control.LayoutController;
import stubs.devices.XpressNetLan;

/**
 * The layout program's start as Main runs it (no licence: the layout runs locally) on the project
 * lenz.tcd, its Lenz LAN interface pointed at the stand-in on a free loopback port.
 */
public class MainTest {

	private static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}

	/** Waits for a frame from the driver with this header and data; the others are skipped. */
	private static boolean frameArrives(XpressNetLan lan, int... headerAndData) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		for (byte[] frame; (frame = lan.nextFrame(end - System.currentTimeMillis())) != null;) {
			boolean same = frame.length == headerAndData.length + 3;
			for (int i = 0; same && i < headerAndData.length; i++) {
				same = (frame[i + 2] & 0xFF) == headerAndData[i];
			}
			if (same) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aFeedbackFromTheInterfaceOccupiesTheBlockReleasesTheRouteAndRunsTheAction() throws Exception {
		try (XpressNetLan lan = new XpressNetLan()) {
			ProjectController controller = ProjectController.create(null);
			try {
				controller.finishLoad(ProjectFile.of(new File("src/test/resources/app/layout/xml/lenz.tcd")));
				LayoutController layout = controller.getTrack();
				ControlInterface lenz = layout.getPlan().getByName("Lenz");
				((NetworkConnection) lenz).setAddress(HostPort.of("127.0.0.1", lan.getPort()));
				layout.connect();
				assertTrue(within(5000, lenz::isActive));
				// the driver read the answers to its version requests (21 21, F0, F1 02)
				assertTrue(within(5000, () -> "LZ 100, XpressNet 3.6, Interface 3.0 (Protocol 1.0)".equals(lenz.getDeviceData().getName())));
				// the driver's first request: its reader is running
				assertNotNull(lan.nextFrame(5000));
				Block3 route = layout.getRouteState().getByName("T1");
				route.setVisible(true);
				assertTrue(route.isActive());
				// feedback address 0, lower nibble: input 1 (F1) occupied
				lan.feedback(0x00, 0x41);
				Block block = layout.getTimetable().getByName("B1");
				assertTrue(within(5000, () -> !block.getState().isFree()));
				assertTrue(within(5000, () -> !route.isActive()));
				// the action "Entry" switches W1 (accessory address 1) to diverging
				assertTrue(frameArrives(lan, 0x52, 0x00, 0x88));
			} finally {
				controller.shutdown();
			}
		}
	}
}
