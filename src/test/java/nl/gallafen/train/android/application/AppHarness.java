package nl.gallafen.train.android.application;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import accessory.RailLayout;
import app.control.ControlInterface;
import app.control.DeviceType;
import app.controller.ProjectController;
import app.project.ProjectFile;
import app.railway.control.Direction;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveType;
import app.railway.control.TrackElement;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import nl.gallafen.train.android.service.BoundTrainService;

/**
 * The app's service as binding creates it, and a layout server on 127.0.0.1:7120 (started as after
 * the licence check). Discovery stays on loopback (discovery.address).
 */
final class AppHarness {
	final ServiceController<BoundTrainService> service;
	RailLayout server;
	ProjectController project;

	AppHarness() {
		System.setProperty("discovery.address", "127.0.0.1");
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(BoundTrainService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BoundTrainService.class),
				service.get().onBind(null));
	}

	/** Starts the server with one switched-on locomotive. */
	Locomotive2 startServer(String locomotive) throws Exception {
		server = RailLayout.create(7120);
		server.pause(); // starts the info and accept threads
		Locomotive2 loc = server.getSensors().createSection(locomotive, "", LocomotiveType.DIESEL, true, Direction.FORWARD);
		assertTrue(server.getSensors().canAdd(loc));
		return loc;
	}

	/** Adds a DEMO interface to the started server and connects it. */
	ControlInterface addDemoInterface() {
		ControlInterface demo = server.getPlan().createNode("Demo", "", DeviceType.DEMO, true);
		assertTrue(server.getPlan().add(demo));
		server.connect();
		return demo;
	}

	/**
	 * The server's project: the sample project's switchboard, loaded by a ProjectController that
	 * registers with the server as ProjectController registers with its layout. The server holds
	 * the items of the board; its turnout W1 is returned.
	 */
	TrackElement serveSampleBoard() throws Exception {
		File file = File.createTempFile("sample", ".tcd");
		file.deleteOnExit();
		try (InputStream in = getClass().getResourceAsStream("/app/layout/xml/sample.tcd")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		project = ProjectController.create(null);
		project.finishLoad(ProjectFile.of(file));
		server.apply(project);
		assertTrue(server.getTimetable().add(server.getTimetable().create("B1", "")));
		assertTrue(server.getTimetable().add(server.getTimetable().create("B2", "")));
		TrackElement turnout = server.getRouteController().createPlatform("W1", "", TurnoutState.STRAIGHT, TurnoutType.LEFT);
		assertTrue(server.getRouteController().canAdd(turnout));
		return turnout;
	}

	/** The activity's bind created the service: it discovers and connects. */
	void serviceCreated() {
		service.create();
	}

	ProjectController client() {
		return service.get().getService().getClient();
	}

	/** Runs the main looper until the condition holds or the time is up. */
	static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return true;
	}

	void stop() {
		service.destroy();
		if (project != null)
			project.shutdown();
		if (server != null) {
			server.shutdown();
			server.close();
		}
		System.clearProperty("discovery.address");
	}
}
