/*
 * Exercises the program's start path: ProjectController loads a project file the way Main does,
 * its network interface is pointed at an XpressNetLan on loopback, and the tests read the frames
 * the driver sends. The helpers either poll a condition against a deadline or scan the frame
 * stream until a matching frame or a timeout, skipping any other traffic in between. One test
 * follows a feedback through block occupancy, route release and an action, one drives a
 * two-locomotive consist, and the last starts Main in a child JVM on a zipped project and reads
 * its output.
 */
package app.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import accessory.LocomotiveManager;
import app.control.ControlInterface;
import app.control.NetworkConnection;
import app.discovery.HostPort;
import app.project.ProjectFile;
import app.railway.control.Block;
import app.railway.control.Block3;
import app.railway.control.LayoutController;
import app.railway.control.Locomotive2;
import stubs.devices.XpressNetLan;

/**
 * The layout program's start as Main runs it (no licence: the layout runs locally) on the project
 * lenz.tcd, its Lenz LAN interface pointed at the stand-in on a free loopback port.
 */
public class MainTest {

	/**
	 * Checks the condition every 10 ms and returns false once the deadline has passed without it
	 * holding.
	 */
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

	/**
	 * The project loaded as Main loads it, its interface pointed at the stand-in and connected.
	 */
	private static ControlInterface connect(ProjectController controller, String project, String name,
			XpressNetLan lan) throws Exception {
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		controller.finishLoad(ProjectFile.of(new File("src/test/resources/app/layout/xml/" + project)));
		// The cast below assumes the named interface connects over the network; otherwise it
		// throws ClassCastException.
		ControlInterface lenz = controller.getTrack().getPlan().getByName(name);
		((NetworkConnection) lenz).setAddress(HostPort.of("127.0.0.1", lan.getPort()));
		// Connect runs after the address change so the driver opens its socket to the local port.
		controller.getTrack().connect();
		assertTrue(within(5000, lenz::isActive));
		return lenz;
	}

	/** Waits for a frame from the driver with this header and data; the others are skipped. */
	private static boolean frameArrives(XpressNetLan lan, int... headerAndData) throws InterruptedException {
		// A single 5-second deadline covers the whole search; each nextFrame call gets only the
		// time left, and a null frame ends the loop.
		long end = System.currentTimeMillis() + 5000;
		for (byte[] frame; (frame = lan.nextFrame(end - System.currentTimeMillis())) != null;) {
			// Frames carry two leading bytes and one trailing byte around the compared values, so
			// five values need an 8-byte frame, compared from index 2 to 6.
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

	/** The data byte of the first accessory frame of this group (4 addresses) from the driver. */
	private static int firstSwitch(XpressNetLan lan, int group) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		for (byte[] frame; (frame = lan.nextFrame(end - System.currentTimeMillis())) != null;) {
			// Accessory frames are recognised by 0x52 at index 2 and the group at index 3; the
			// byte after them is returned, or -1 when none arrives within 5 seconds.
			if ((frame[2] & 0xFF) == 0x52 && frame[3] == group) {
				return frame[4] & 0xFF;
			}
		}
		return -1;
	}

	@Test
	public void aFeedbackFromTheInterfaceOccupiesTheBlockReleasesTheRouteAndRunsTheAction() throws Exception {
		try (XpressNetLan lan = new XpressNetLan()) {
			ProjectController controller = ProjectController.create(null);
			try {
				ControlInterface lenz = connect(controller, "lenz.tcd", "Lenz", lan);
				LayoutController layout = controller.getTrack();
				// the driver read the answers to its version requests (21 21, F0, F1 02)
				assertTrue(within(5000, () -> "LZ 100, XpressNet 3.6, Interface 3.0 (Protocol 1.0)".equals(lenz.getDeviceData().getName())));
				// the driver's first request: its reader is running
				assertNotNull(lan.nextFrame(5000));
				// the start-up switches relay KB (accessory address 20: group 4, pair 3) to the state
				// the booster PB set it to, on (output 0), and not off first
				assertEquals(0x8E, firstSwitch(lan, 0x04));
				// The route is made active before the feedback so its release can be seen
				// afterwards.
				Block3 route = layout.getRouteState().getByName("T1");
				route.setActive(true);
				assertTrue(route.isActive());
				// feedback address 0, lower nibble: input 1 (F1) occupied
				lan.feedback(0x00, 0x41);
				Block block = layout.getTimetable().getByName("B1");
				assertTrue(within(5000, () -> !block.getState().isFree()));
				assertTrue(within(5000, () -> !route.isActive()));
				// the action "Entry" switches W1 (accessory address 1) to diverging
				assertTrue(frameArrives(lan, 0x52, 0x00, 0x88));
			} finally {
				// Shutdown sits in finally so the driver's threads stop even after a failed
				// assertion.
				controller.shutdown();
			}
		}
	}

	/**
	 * consist-lenz.tcd: decoder step commands to V200, which trails V100 in train RB, drive both and
	 * leave the lead's speed at what runs, and so after a speed for V200 (only the lead drives the
	 * speed); speed 0 for the lead then stops both on the wire.
	 */
	@Test
	public void aStopAfterAStepCommandToATrailingLocomotiveStopsTheTrain() throws Exception {
		try (XpressNetLan lan = new XpressNetLan()) {
			ProjectController controller = ProjectController.create(null);
			try {
				connect(controller, "consist-lenz.tcd", "LZ", lan);
				LocomotiveManager locos = (LocomotiveManager) controller.getTrack().getSensors();
				Locomotive2 v100 = locos.getByName("V100");
				Locomotive2 v200 = locos.getByName("V200");
				// Two passes: the first also covers a step change and a speed for the lead; the
				// second first gives V200 a speed of its own, then repeats the step and stop.
				for (int i = 0; i < 2; i++) {
					// Each pass starts with both locomotives at step 0; in the second pass this is
					// the stop left by the first.
					assertTrue(within(5000, () -> v100.getPriority() == 0 && v200.getPriority() == 0));
					if (i == 1) {
						locos.onCarSpeed(v200, 40f, Float.NaN);
					}
					// The step goes to the trailing locomotive, yet the assertion after it expects
					// both to reach step 12.
					locos.setIndex(v200, 12);
					// loco 3, 28 steps, forward step 12, and both at step 12
					assertTrue(frameArrives(lan, 0xE4, 0x12, 0x00, 0x03, 0x97));
					assertTrue(within(5000, () -> v100.getPriority() == 12 && v200.getPriority() == 12));
					if (i == 0) {
						locos.setIndex(v200, 5);
						assertTrue(within(5000, () -> v100.getPriority() == 5 && v200.getPriority() == 5));
						// step 12's speed (60) for the lead: locos 3 and 4 back at step 12
						locos.onCarSpeed(v100, 60f, Float.NaN);
						assertTrue(frameArrives(lan, 0xE4, 0x12, 0x00, 0x03, 0x97));
						assertTrue(frameArrives(lan, 0xE4, 0x12, 0x00, 0x04, 0x97));
					}
					// Only the lead gets speed 0, and both addresses must then show step 0 on the
					// wire.
					locos.onCarSpeed(v100, 0f, Float.NaN);
					// locos 3 and 4 forward step 0
					assertTrue(frameArrives(lan, 0xE4, 0x12, 0x00, 0x03, 0x80));
					assertTrue(frameArrives(lan, 0xE4, 0x12, 0x00, 0x04, 0x80));
				}
			} finally {
				controller.shutdown();
			}
		}
	}

	/**
	 * Main started on a zipped project (sample.tcd in sample.tcd.zip, a DEMO interface) loads it and
	 * keeps running; a project it cannot read ends it with exit code 1.
	 */
	@Test
	public void mainOpensAZippedProject() throws Exception {
		// The temporary file is removed when the test JVM exits.
		File zip = File.createTempFile("sample", ".tcd.zip");
		zip.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The entry is named after the temporary file without ".zip", so the archive holds one
			// .tcd file.
			out.putNextEntry(new ZipEntry(zip.getName().replace(".zip", "")));
			out.write(Files.readAllBytes(Paths.get("src/test/resources/app/layout/xml/sample.tcd")));
		}
		// The child uses the same java binary and class path as the test, so it runs the same
		// classes.
		Process main = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "app.controller.Main", zip.getPath())
				.redirectErrorStream(true).start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(main.getInputStream()))) {
			String line;
			// Stops at the first line starting "Project changed to " or at end of stream; a null
			// line means the process ended before loading.
			while ((line = out.readLine()) != null && !line.startsWith("Project changed to ")) {
				// log lines
			}
			assertNotNull(line);
			// Still alive means Main kept running after the load instead of exiting.
			assertTrue(main.isAlive());
		} finally {
			// destroy followed by waitFor ensures no child process outlives the test.
			main.destroy();
			main.waitFor();
		}
	}
}
