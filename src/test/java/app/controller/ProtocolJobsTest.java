/*
 * End-to-end tests of the client/server protocol over a real loopback socket. Each test builds a
 * RailLayout server on a free port, fills it with items, and calls pause. It waits until a thread
 * named "Server Accept" is running, and only then creates a ProjectController client that connects
 * to 127.0.0.1. The assertions poll with within, because every change travels asynchronously: a
 * client action must reach the server's objects, and the server's resulting state must come back
 * to the client's mirrored objects. Each test ends by shutting down the client and closing the
 * server. The first test also checks that both server threads end and that ClientHandler logs no
 * warning.
 */
package app.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import accessory.CarUpdateListener;
import accessory.ClientHandler;
import accessory.LocomotiveItem;
import accessory.RailLayout;
import accessory.RouteTrackerListener;
import accessory.TrackListener2;
import accessory.TrackRouteManager;
import accessory.TrainConsist;
import accessory.WagonRef;
import app.layout.xml.LayoutDocumentHandler;
import app.layout.xml.TrainControlParser;
import app.project.ProjectFile;
import app.railway.control.Aspect;
import app.railway.control.Block;
import app.railway.control.Block3;
import app.railway.control.BlockChangeType;
import app.railway.control.Direction;
import app.railway.control.ElementCollection;
import app.railway.control.GermanAspect;
import app.railway.control.GroupSide;
import app.railway.control.LayoutController;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveType;
import app.railway.control.PendingAction;
import app.railway.control.RouteSource;
import app.railway.control.Segment;
import app.railway.control.Signal;
import app.railway.control.Signal3;
import app.railway.control.SpeedSource;
import app.railway.control.TrackElement;
import app.railway.control.TrackRoute;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * A layout server and a client on this machine (127.0.0.1). The server is created directly, as
 * the licence gate gives ProjectController no SERVER role without a licence.
 */
public class ProtocolJobsTest {

	/**
	 * Checks the condition first, then sleeps 20 ms between checks until the condition holds or
	 * the deadline has passed. A false result means timeout. The condition is always tested at
	 * least once, even with zero millis. With 2000 ms, there are about 100 checks at most.
	 */
	private static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	/**
	 * Looks through every thread known to the JVM for a live one with exactly this name. The tests
	 * use it to see whether the server's named threads have started or ended.
	 */
	private static boolean threadRuns(String name) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && name.equals(t.getName())) {
				return true;
			}
		}
		return false;
	}

	/** A port of this machine that no socket listens on. */
	private static int freePort() throws IOException {
		// Binding to port 0 lets the operating system choose an unused port. The
		// try-with-resources closes the probe before the port number is returned, so the server
		// can bind it.
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	/** The names of every item list of the layout, in the order the server sends the lists. */
	private static List<TreeSet<String>> itemLists(LayoutController layout) {
		// The collections are listed in a fixed order, so two lists built from different layouts
		// can be compared position by position. Each TreeSet sorts the names, so the order within
		// a collection does not matter, and duplicate names count once.
		List<TreeSet<String>> lists = new ArrayList<>();
		for (ElementCollection<?> items : Arrays.<ElementCollection<?>>asList(layout.getPlan(), layout.getTurntable(),
				layout.getRouteController(), layout.getRouteState(), layout.getLayoutModel(), layout.getTimetable(),
				layout.getLocomotives(), layout.getLaneList(), layout.getTurnouts(), layout.getSensors(),
				layout.getSwitches(), layout.getLayoutState(), layout.getCrossings(), layout.getCars(),
				layout.getSettings(), layout.getBlocks(), layout.getConnections())) {
			TreeSet<String> names = new TreeSet<>();
			// Every collection is walked as SpeedSource items, since only their names are needed.
			for (SpeedSource item : items) {
				names.add(item.getName());
			}
			lists.add(names);
		}
		return lists;
	}

	@Test
	public void clientMirrorsTheServerDrivesItsLocomotiveSwitchesATurnoutAndShutsDown() throws Exception {
		// All setup happens on the server before any client connects, so the client receives these
		// items in its first lists.
		int port = freePort();
		RailLayout server = RailLayout.create(port);
		CarUpdateListener serverLocos = server.getSensors();
		// The locomotive is added only when canAdd returns true, which the assertion requires.
		Locomotive2 serverLoco = serverLocos.createSection("BR 218", "", LocomotiveType.DIESEL, true, Direction.FORWARD);
		assertTrue(serverLocos.canAdd(serverLoco));
		serverLoco.reset5(); // standing, backward
		// Turnout W1 starts STRAIGHT; later the client switches it to DIVERGING.
		TrackElement serverTurnout = server.getRouteController().createPlatform("W1", "", TurnoutState.STRAIGHT, TurnoutType.LEFT);
		assertTrue(server.getRouteController().canAdd(serverTurnout));
		// Signal SA starts at HP0; the client later asks for HP1.
		Signal3 serverSignal = server.getRouteController().createSignal("SA", "", GermanAspect.HP0, Signal.DE_HP0_1);
		assertTrue(server.getRouteController().canAdd(serverSignal));
		Block serverBlock = server.getTimetable().create("B1", "");
		assertTrue(server.getTimetable().add(serverBlock));
		// a train of a locomotive and a wagon in block B2
		Block serverStation = server.getTimetable().create("B2", "");
		assertTrue(server.getTimetable().add(serverStation));
		Locomotive2 trainLoco = serverLocos.createSection("V 100", "", LocomotiveType.DIESEL, true, Direction.FORWARD);
		assertTrue(serverLocos.canAdd(trainLoco));
		TrackListener2 serverTrains = (TrackListener2) server.getLayoutState();
		// The train needs a locomotive, a wagon and a block before the client can later split it.
		Segment serverTrain = serverTrains.create("RB", "", true);
		assertTrue(serverTrains.canAdd(serverTrain));
		LocomotiveItem lead = LocomotiveItem.createWithDirection(trainLoco, Direction.FORWARD);
		// The consist holds the locomotive first and the wagon second. The second argument names
		// the lead item of the consist.
		serverTrain.setConsist(TrainConsist.ofCollection(
				Arrays.asList(lead, WagonRef.create(server.getSwitches().create("W", "", true))), lead));
		// Places the train in B2; the split further down checks that B2 then holds two trains.
		serverTrains.applyBlockChange(serverTrain, BlockChangeType.SET_TO, serverStation);
		// The test then waits up to 2 s for the accept thread, so that the client does not try to
		// connect before the server listens.
		server.pause();
		assertTrue(within(2000, () -> threadRuns("Server Accept")));
		// Collects WARNING and higher records of ClientHandler's logger in memory; they are
		// checked at the end of the test.
		ByteArrayOutputStream warnings = new ByteArrayOutputStream();
		Logger handlerLog = Logger.getLogger(ClientHandler.class.getName());
		StreamHandler warningsKept = new StreamHandler(warnings, new SimpleFormatter());
		warningsKept.setLevel(Level.WARNING);
		handlerLog.addHandler(warningsKept);

		// The client connects to the loopback address and the free port found above.
		ProjectController client = ProjectController.create(ConnectionConfig.create(port, "127.0.0.1"));
		client.finishLoad(ProjectFile.EMPTY);
		CarUpdateListener clientLocos = (CarUpdateListener) client.getTrack().getSensors();
		// Receiving the locomotive list on the client is the sign that the first synchronisation
		// has finished. Only after that must the server report a connected client.
		assertTrue(within(5000, () -> clientLocos.getByName("BR 218") != null));
		assertTrue(server.getSchedule().hasClients());

		Locomotive2 clientLoco = clientLocos.getByName("BR 218");
		// the locomotive's state, with the server's decoder step
		assertTrue(within(5000, () -> clientLoco.getStatus() == Direction.BACKWARD));
		// The mirrored locomotive reports priority 0 as soon as its direction has arrived.
		assertEquals(0, clientLoco.getPriority());
		// The speed is set on the client object. The next check waits for the server's locomotive
		// to take the new value.
		clientLoco.setSpeed(60.0F);
		assertTrue(within(5000, () -> serverLoco.getSpeed() == 60.0F));
		// the server's change comes back to the client
		assertTrue(within(5000, () -> clientLoco.getSpeed() == 60.0F));

		RouteTrackerListener clientAccessories = (RouteTrackerListener) client.getTrack().getRouteController();
		TrackElement clientTurnout = (TrackElement) clientAccessories.getByName("W1");
		// The same pattern for accessories: the request goes to the server, and the client's own
		// state must also settle on the new value.
		clientTurnout.applyState(TurnoutState.DIVERGING);
		assertTrue(within(5000, () -> serverTurnout.getState() == TurnoutState.DIVERGING));
		assertTrue(within(5000, () -> clientTurnout.getState() == TurnoutState.DIVERGING));

		Signal3 clientSignal = (Signal3) clientAccessories.getByName("SA");
		// The signal's initial aspect comes from the server and is checked before the client
		// changes it.
		assertSame(GermanAspect.HP0, clientSignal.getState());
		clientSignal.applyState(GermanAspect.HP1);
		assertTrue(within(5000, () -> serverSignal.getState() == GermanAspect.HP1));
		assertTrue(within(5000, () -> clientSignal.getState() == GermanAspect.HP1));

		// the block's signal as its own signal logic sets it, through the block registry
		Block clientBlock = client.getTrack().getTimetable().getByName("B1");
		// The aspect is set on the server side through the timetable. The client's block must then
		// report the same aspect.
		server.getTimetable().addElement(serverBlock, Aspect.caution(), GroupSide.NEXT);
		assertTrue(within(5000, () -> Aspect.caution().equals(clientBlock.getAspect())));

		// the client splits the train behind its locomotive: the wagon becomes a second train
		TrackListener2 clientTrains = (TrackListener2) client.getTrack().getLayoutState();
		Segment clientTrain = clientTrains.getByName("RB");
		// Index 1 is the position right behind the locomotive, the first consist entry. So the
		// split leaves the locomotive in RB and moves the wagon.
		client.getTrack().getTimetable().getByName("B2").addAttachmentAt(clientTrain, 1);
		// After the split, the server must hold a train RB~2, the original train must have one
		// entry left, and block B2 must count both trains.
		assertTrue(within(5000, () -> serverTrains.getByName("RB~2") != null && serverTrain.getConsist().size() == 1
				&& serverStation.getState().getCount() == 2));
		assertEquals(1, serverTrains.getByName("RB~2").getConsist().size());
		assertTrue(within(5000, () -> clientTrains.getByName("RB~2") != null && clientTrain.getConsist().size() == 1));

		// The client shuts down first, so the server sees a normal disconnect before it is closed
		// itself.
		client.shutdown();
		assertTrue(within(5000, () -> !server.getSchedule().hasClients()));
		server.close();
		// After close, both named server threads must have ended within 5 s.
		assertTrue(within(5000, () -> !threadRuns("Server Accept") && !threadRuns("Server Info")));
		// a normal disconnect and the server's close log no warning
		handlerLog.removeHandler(warningsKept);
		// The handler is removed first, then flushed so that every buffered record is written to
		// the byte array. An empty string means no warning was logged.
		warningsKept.flush();
		assertEquals("", warnings.toString());
	}

	@Test
	public void aClientsTrackRouteRequestSwitchesTheServersRoute() throws Exception {
		int port = freePort();
		RailLayout server = RailLayout.create(port);
		TrackElement serverTurnout = server.getRouteController().createPlatform("W1", "", TurnoutState.STRAIGHT, TurnoutType.LEFT);
		assertTrue(server.getRouteController().canAdd(serverTurnout));
		TrackRouteManager serverRoutes = (TrackRouteManager) server.getRouteState();
		Block3 serverRoute = serverRoutes.createItem("T1", "");
		assertTrue(serverRoutes.canAdd(serverRoute));
		// The route holds a single pending action that moves W1 to DIVERGING.
		serverRoute.setItems(TrackRoute.of(Collections.singletonList(new PendingAction(serverTurnout, TurnoutState.DIVERGING))));
		server.pause();
		assertTrue(within(2000, () -> threadRuns("Server Accept")));

		ProjectController client = ProjectController.create(ConnectionConfig.create(port, "127.0.0.1"));
		client.finishLoad(ProjectFile.EMPTY);
		assertTrue(within(5000, () -> client.getTrack().getRouteState().getByName("T1") != null));
		Block3 clientRoute = client.getTrack().getRouteState().getByName("T1");
		// Activating the route on the client only sends a request. The server does the switching
		// and reserving, which the next checks wait for.
		clientRoute.setActive(true);
		// the server's route switches and reserves its turnout, and the client hears of it
		assertTrue(within(5000, () -> serverTurnout.getState() == TurnoutState.DIVERGING));
		// Once the turnout has moved, the server's route must be active and the turnout reserved.
		assertTrue(serverRoute.isActive() && serverTurnout.getReservation().isReserved());
		// The active state then has to come back to the client's route.
		assertTrue(within(5000, clientRoute::isActive));

		client.shutdown();
		server.close();
	}

	@Test
	public void aClientsSetTrainGivesTheServersLocomotiveATrain() throws Exception {
		int port = freePort();
		RailLayout server = RailLayout.create(port);
		CarUpdateListener serverLocos = server.getSensors();
		Locomotive2 serverLoco = serverLocos.createSection("BR 218", "", LocomotiveType.DIESEL, true, Direction.FORWARD);
		assertTrue(serverLocos.canAdd(serverLoco));
		server.pause();
		assertTrue(within(2000, () -> threadRuns("Server Accept")));

		ProjectController client = ProjectController.create(ConnectionConfig.create(port, "127.0.0.1"));
		client.finishLoad(ProjectFile.EMPTY);
		CarUpdateListener clientLocos = (CarUpdateListener) client.getTrack().getSensors();
		assertTrue(within(5000, () -> clientLocos.getByName("BR 218") != null));
		// the client's SET_TRAIN: the server makes a train of the locomotive
		clientLocos.onCarUpdated(clientLocos.getByName("BR 218"));
		// The server's new train carries the locomotive's name, and the server's own locomotive
		// object is the first entry of its consist.
		assertTrue(within(5000, () -> server.getLayoutState().getByName("BR 218") != null
				&& server.getLayoutState().getByName("BR 218").getConsist().indexOf(serverLoco) == 0));

		client.shutdown();
		server.close();
	}

	@Test
	public void aClientOfTheSampleProjectHoldsItsItemListsAndRunsItsAction() throws Exception {
		int port = freePort();
		RailLayout server = RailLayout.create(port);
		// the sample project read into the server as ProjectController reads one into its layout,
		// with the capabilities ProjectController gives (no licence)
		ProjectController project = ProjectController.create(null);
		project.finishLoad(ProjectFile.EMPTY);
		// The server gets the capabilities that ProjectController computed, so the server is
		// limited in the same way a loaded project is.
		server.onCapabilities(project.getMonitor().getCapabilities());
		// The proxy forwards every RouteSource method to the project, except getTrack, which
		// returns the server. As a result, the parser fills the server's layout while everything
		// else comes from the project.
		RouteSource serving = (RouteSource) Proxy.newProxyInstance(RouteSource.class.getClassLoader(),
				new Class<?>[] {RouteSource.class},
				(proxy, method, args) -> "getTrack".equals(method.getName()) ? server : method.invoke(project, args));
		server.apply(serving);
		LayoutDocumentHandler document = new LayoutDocumentHandler(serving);
		document.registerHandlers(new TrainControlParser(document, project.getMode()));
		XMLReader xml = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		xml.setContentHandler(document);
		// The sample is read from the classpath. L1, checked next, shows that the crossings list
		// was filled.
		xml.parse(new InputSource(getClass().getResourceAsStream("/app/layout/xml/sample.tcd")));
		assertNotNull(server.getCrossings().getByName("L1"));
		server.pause();
		assertTrue(within(2000, () -> threadRuns("Server Accept")));

		ProjectController client = ProjectController.create(ConnectionConfig.create(port, "127.0.0.1"));
		client.finishLoad(ProjectFile.EMPTY);
		// Waits until every item list of the client holds the same names as the server's, in the
		// order that itemLists defines.
		assertTrue(within(5000, () -> itemLists(server).equals(itemLists(client.getTrack()))));

		// the client's action runs on the server, whose turnout change reaches the client
		TrackElement serverTurnout = (TrackElement) server.getRouteController().getByName("W1");
		TrackElement clientTurnout = (TrackElement) client.getTrack().getRouteController().getByName("W1");
		assertSame(TurnoutState.STRAIGHT, clientTurnout.getState());
		// Attaching F1 to the "Morning" entry on the client must make the server run the action,
		// which switches W1.
		client.getTrack().getConnections().getByName("Morning")
				.attachSpeedSource(client.getTrack().getTurntable().getByName("F1"));
		// W1 starts STRAIGHT on the client, as checked above, so DIVERGING on both sides shows
		// that the action ran and that its result came back.
		assertTrue(within(5000, () -> serverTurnout.getState() == TurnoutState.DIVERGING));
		assertTrue(within(5000, () -> clientTurnout.getState() == TurnoutState.DIVERGING));

		client.shutdown();
		server.close();
	}
}
