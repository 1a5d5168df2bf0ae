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
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import accessory.LocomotiveItem;
import accessory.RailLayout;
import accessory.TrackListener2;
import accessory.TrainConsist;
import app.control.ControlInterface;
import app.control.DeviceType;
import app.controller.ProjectController;
import app.project.ProjectFile;
import app.railway.control.Block;
import app.railway.control.BlockChangeType;
import app.railway.control.BlockSideInfo;
import app.railway.control.Direction;
import app.railway.control.GroupSide;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveType;
import app.railway.control.Segment;
import app.railway.control.SpeedLimits;
import app.railway.control.TrackElement;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import c.a.m.e.node.GroupNode;
import c.a.m.e.node.Node;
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
	 * The server's project: a project file of the test resources, loaded by a ProjectController
	 * that registers with the server as ProjectController registers with its layout.
	 */
	void serveProject(String resource) throws Exception {
		File file = File.createTempFile("project", ".tcd");
		file.deleteOnExit();
		try (InputStream in = getClass().getResourceAsStream(resource)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		project = ProjectController.create(null);
		project.finishLoad(ProjectFile.of(file));
		server.apply(project);
	}

	/**
	 * The sample project's switchboard served; the server holds the items of the board; its
	 * turnout W1 is returned.
	 */
	TrackElement serveSampleBoard() throws Exception {
		serveProject("/app/layout/xml/sample.tcd");
		assertTrue(server.getTimetable().add(server.getTimetable().create("B1", "")));
		assertTrue(server.getTimetable().add(server.getTimetable().create("B2", "")));
		TrackElement turnout = server.getRouteController().createPlatform("W1", "", TurnoutState.STRAIGHT, TurnoutType.LEFT);
		assertTrue(server.getRouteController().canAdd(turnout));
		return turnout;
	}

	/**
	 * A train of the locomotive in block A of the server, whose NEXT side leads to block B.
	 */
	Segment addTrainInBlock(Locomotive2 loc) {
		Block a = server.getTimetable().create("A", "");
		Block b = server.getTimetable().create("B", "");
		assertTrue(server.getTimetable().add(a) && server.getTimetable().add(b));
		a.setCategory(side(GroupNode.of(b, GroupSide.PREV)));
		b.addCategory(side(GroupNode.of(a, GroupSide.NEXT)));
		TrackListener2 trains = (TrackListener2) server.getLayoutState();
		Segment train = server.getLayoutState().create("IC", "", true);
		assertTrue(trains.canAdd(train));
		LocomotiveItem lead = LocomotiveItem.createWithDirection(loc, Direction.FORWARD);
		train.setConsist(TrainConsist.ofCollection(Collections.singletonList(lead), lead));
		trains.applyBlockChange(train, BlockChangeType.SET_TO, a);
		return train;
	}

	private static BlockSideInfo side(Node node) {
		return new BlockSideInfo(null, null, null, false, 0, 0, null, null, null, null, Float.NaN,
				Float.NaN, null, SpeedLimits.ZERO, BlockSideInfo.STATES, node);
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
		// the service shuts its client, and with it the event dispatcher, down on a thread of its own
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("Client stop"))
				try {
					thread.join(10000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
		if (project != null)
			project.shutdown();
		if (server != null) {
			server.shutdown();
			server.close();
		}
		System.clearProperty("discovery.address");
	}
}
