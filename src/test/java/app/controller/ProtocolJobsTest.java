package app.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import accessory.CarUpdateListener;
import accessory.RailLayout;
import accessory.RouteTrackerListener;
import accessory.TrackRouteManager;
import app.project.ProjectFile;
import app.railway.control.Block3;
import app.railway.control.Direction;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveType;
import app.railway.control.PendingAction;
import app.railway.control.TrackElement;
import app.railway.control.TrackRoute;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * A layout server and a client on this machine (127.0.0.1). The server is created directly, as
 * the licence gate gives ProjectController no SERVER role without a licence.
 */
public class ProtocolJobsTest {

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

	private static boolean threadRuns(String name) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && name.equals(t.getName())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void clientMirrorsTheServerDrivesItsLocomotiveSwitchesATurnoutAndShutsDown() throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		RailLayout server = RailLayout.create(port);
		CarUpdateListener serverLocos = server.getSensors();
		Locomotive2 serverLoco = serverLocos.createSection("BR 218", "", LocomotiveType.DIESEL, true, Direction.FORWARD);
		assertTrue(serverLocos.canAdd(serverLoco));
		TrackElement serverTurnout = server.getRouteController().createPlatform("W1", "", TurnoutState.STRAIGHT, TurnoutType.LEFT);
		assertTrue(server.getRouteController().canAdd(serverTurnout));
		server.pause();
		assertTrue(within(2000, () -> threadRuns("Server Accept")));

		ProjectController client = ProjectController.create(ConnectionConfig.create(port, "127.0.0.1"));
		client.finishLoad(ProjectFile.EMPTY);
		CarUpdateListener clientLocos = (CarUpdateListener) client.getTrack().getSensors();
		assertTrue(within(5000, () -> clientLocos.getByName("BR 218") != null));
		assertTrue(server.getSchedule().hasClients());

		Locomotive2 clientLoco = clientLocos.getByName("BR 218");
		clientLoco.setSpeed(60.0F);
		assertTrue(within(5000, () -> serverLoco.getSpeed() == 60.0F));
		// the server's change comes back to the client
		assertTrue(within(5000, () -> clientLoco.getSpeed() == 60.0F));

		RouteTrackerListener clientAccessories = (RouteTrackerListener) client.getTrack().getRouteController();
		TrackElement clientTurnout = (TrackElement) clientAccessories.getByName("W1");
		clientTurnout.applyState(TurnoutState.DIVERGING);
		assertTrue(within(5000, () -> serverTurnout.getState() == TurnoutState.DIVERGING));
		assertTrue(within(5000, () -> clientTurnout.getState() == TurnoutState.DIVERGING));

		client.shutdown();
		assertTrue(within(5000, () -> !server.getSchedule().hasClients()));
		server.close();
		assertTrue(within(5000, () -> !threadRuns("Server Accept") && !threadRuns("Server Info")));
	}

	@Test
	public void aClientsTrackRouteRequestSwitchesTheServersRoute() throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		RailLayout server = RailLayout.create(port);
		TrackElement serverTurnout = server.getRouteController().createPlatform("W1", "", TurnoutState.STRAIGHT, TurnoutType.LEFT);
		assertTrue(server.getRouteController().canAdd(serverTurnout));
		TrackRouteManager serverRoutes = (TrackRouteManager) server.getRouteState();
		Block3 serverRoute = serverRoutes.createItem("T1", "");
		assertTrue(serverRoutes.canAdd(serverRoute));
		serverRoute.setItems(TrackRoute.of(Collections.singletonList(new PendingAction(serverTurnout, TurnoutState.DIVERGING))));
		server.pause();
		assertTrue(within(2000, () -> threadRuns("Server Accept")));

		ProjectController client = ProjectController.create(ConnectionConfig.create(port, "127.0.0.1"));
		client.finishLoad(ProjectFile.EMPTY);
		assertTrue(within(5000, () -> client.getTrack().getRouteState().getByName("T1") != null));
		Block3 clientRoute = client.getTrack().getRouteState().getByName("T1");
		clientRoute.setVisible(true);
		// the server's route switches and reserves its turnout, and the client hears of it
		assertTrue(within(5000, () -> serverTurnout.getState() == TurnoutState.DIVERGING));
		assertTrue(serverRoute.isActive() && serverTurnout.getReservation().isReserved());
		assertTrue(within(5000, clientRoute::isActive));

		client.shutdown();
		server.close();
	}
}
