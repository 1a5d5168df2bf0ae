/*
 * Checks how a new empty RailLayout runs its accessory, feedback, action, booster, track-route and
 * station jobs, with one scenario per test. Each test creates its elements through the layout's
 * stores and registers them with canAdd or add. It then changes one state and, where the effect
 * may arrive after the call returns, polls with within until the expected state shows or two
 * seconds pass. The relay helper creates and registers an inactive on/off accessory, which serves
 * as the observable target of actions and boosters. JUnit creates a new instance for each test
 * method, so every test starts from its own empty layout.
 */
package accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.control.ControlInterface;
import app.control.DeviceType;
import app.railway.control.AccessoryState;
import app.railway.control.ActionItems;
import app.railway.control.AddressChain;
import app.railway.control.Block;
import app.railway.control.Block2;
import app.railway.control.Block3;
import app.railway.control.BlockChangeType;
import app.railway.control.BlockPosition;
import app.railway.control.BoosterStatus;
import app.railway.control.ControlType;
import app.railway.control.DirectedElement;
import app.railway.control.ElementRegistry;
import app.railway.control.FeedbackSet;
import app.railway.control.FeedbackType;
import app.railway.control.GroupSide;
import app.railway.control.IdentityKey;
import app.railway.control.IndexedAccessory;
import app.railway.control.PendingAction;
import app.railway.control.RelayType;
import app.railway.control.RollingStock;
import app.railway.control.Route;
import app.railway.control.Segment;
import app.railway.control.Startable;
import app.railway.control.StateValue;
import app.railway.control.StationBlock;
import app.railway.control.StationBlocks;
import app.railway.control.StationType2;
import app.railway.control.TaskHolder;
import app.railway.control.TimedValue;
import app.railway.control.TrackElement;
import app.railway.control.TrackRoute;
import app.railway.control.Train;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The runtime jobs of accessories, feedbacks, actions and boosters on a stand-alone layout as
 * RailLayout wires it (no licence: DefaultCapabilities).
 */
public class AccessoryJobsTest {
	private final RailLayout layout = RailLayout.createEmpty();
	/**
	 * The route controller creates and registers turnouts and relays here; it is fetched once and
	 * shared by the helper and the tests.
	 */
	private final RouteTrackerListener accessories = layout.getRouteController();

	/**
	 * Polls condition every 10 ms and returns false once more than millis milliseconds have
	 * passed. For example, with 2000, a state that appears after 300 ms returns true after about
	 * 30 polls, and a condition already true on entry returns at once without sleeping.
	 */
	private static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The deadline is checked only after a failed check, so a condition that turns true on
			// the last poll before the deadline still counts.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}

	/**
	 * Asserting canAdd here makes a test fail at once if the store refuses to register the relay.
	 */
	private TaskHolder relay(String name) {
		TaskHolder relay = accessories.createRoute(name, "", AccessoryState.INACTIVE, RelayType.ON_OFF);
		assertTrue(accessories.canAdd(relay));
		return relay;
	}

	@Test
	public void aTurnoutWithoutInterfaceIsSimulated() {
		TrackElement turnout = accessories.createPlatform("W1", "", TurnoutState.STRAIGHT, TurnoutType.LEFT);
		assertTrue(accessories.canAdd(turnout));
		// No interface is set on the turnout, yet both the current and the target state take
		// DIVERGING right away, without any polling.
		turnout.applyState(TurnoutState.DIVERGING);
		assertEquals(TurnoutState.DIVERGING, turnout.getState());
		assertEquals(TurnoutState.DIVERGING, turnout.getTargetState());
	}

	@Test
	public void aRelayStateReachesTheDemoInterface() throws InterruptedException {
		InterfaceManager interfaces = (InterfaceManager) layout.getPlan();
		ControlInterface demo = interfaces.createNode("Demo", "", DeviceType.DEMO, true);
		assertTrue(interfaces.canAdd(demo));
		TaskHolder relay = relay("R1");
		// Address 5 and the demo interface's accessory item send the relay's state to that
		// interface.
		relay.setAddressChain(AddressChain.of(5));
		relay.setTarget(interfaces.getItemOf(ControlType.ACCESSORIES, demo));
		relay.applyState(AccessoryState.ACTIVE);
		// The DEMO interface reports the switch it executed (STATE_CHANGING) back to the registry.
		assertTrue(within(2000, () -> relay.getTargetState() == AccessoryState.ACTIVE));
	}

	@Test
	public void aReservedAccessoryRefusesAnotherState() {
		TaskHolder relay = relay("R2");
		assertTrue(relay.setState(AccessoryState.ACTIVE, false));
		// While the relay holds ACTIVE, the request for INACTIVE is refused and the relay stays
		// active.
		assertFalse(relay.setState(AccessoryState.INACTIVE, false));
		assertTrue(relay.isActive());
		assertTrue(relay.setState(AccessoryState.INACTIVE, false));
	}

	@Test
	public void anOccupiedFeedbackOccupiesItsBlock() throws InterruptedException {
		BlockManagerListener feedbacks = layout.getTurntable();
		RollingStock sensor = feedbacks.createAccessory("F1", "", FeedbackType.OCCUPANCY);
		assertTrue(feedbacks.canAdd(sensor));
		ElementRegistry blocks = layout.getTimetable();
		Block block = blocks.create("B1", "");
		assertTrue(blocks.add(block));
		// The sensor is the block's only feedback, so occupying the sensor should occupy the
		// block.
		block.setTransition(FeedbackSet.of(Collections.singletonList(BlockPosition.ofBlock(sensor))));
		feedbacks.setMode(sensor, TimedValue.ON);
		// The sensor's change is checked right away, while the block's change is polled because it
		// may arrive later.
		assertTrue(sensor.isReversed());
		assertTrue(within(2000, () -> !block.getState().isFree()));
	}

	@Test
	public void anActionRunsItsCommands() throws InterruptedException {
		TaskHolder relay = relay("R3");
		ElementListener actions = layout.getConnections();
		Route action = actions.newEntry("A1", "", true);
		assertTrue(actions.canAdd(action));
		action.setActionItems(ActionItems.of(Collections.<IdentityKey>singletonList(
				new IndexedAccessory(relay, AccessoryState.ACTIVE, 0))));
		// The relay state is polled because the test allows the command to take effect after start
		// returns.
		action.start();
		assertTrue(within(2000, () -> relay.getState() == AccessoryState.ACTIVE));
	}

	@Test
	public void aRenamedActionIsFoundUnderItsNewName() {
		ElementListener actions = layout.getConnections();
		Route action = actions.newEntry("A2", "", true);
		assertTrue(actions.canAdd(action));
		action.setDescription("Lights");
		action.setName("A3");
		assertEquals("A3", action.getName());
		assertEquals("Lights", action.getDescription());
		// The instances are compared by identity: after the rename, the store's lookup must return
		// the same object under the new name A3.
		assertTrue(actions.getByName("A3") == action);
	}

	@Test
	public void aBoosterStateReachesItsRelay() throws InterruptedException {
		BoosterManager boosters = (BoosterManager) layout.getLayoutModel();
		Block2 booster = boosters.newKey("P1", "");
		assertTrue(boosters.canAdd(booster));
		TaskHolder relay = relay("R4");
		// The booster drives relay R4: status ON shows at once on the booster, while the relay's
		// ACTIVE state is polled.
		booster.setTask(relay);
		booster.setStatus(BoosterStatus.ON);
		assertEquals(BoosterStatus.ON, booster.getStatus());
		StateValue expected = AccessoryState.ACTIVE;
		assertTrue(within(2000, () -> relay.getState() == expected));
	}

	@Test
	public void aBlockTakesItsBoostersState() throws InterruptedException {
		BoosterManager boosters = (BoosterManager) layout.getLayoutModel();
		Block2 booster = boosters.newKey("P2", "");
		assertTrue(boosters.canAdd(booster));
		ElementRegistry blocks = layout.getTimetable();
		Block block = blocks.create("B2", "");
		assertTrue(blocks.add(block));
		// Linking the block to the booster makes the block's timing follow the booster's status.
		block.setPosition(booster);
		booster.setStatus(BoosterStatus.ALARM);
		// a block without power is left out of train routes (RouteFinder2: getTiming().isUnknownOrOn())
		assertTrue(within(2000, () -> block.getTiming() == BoosterStatus.ALARM));
		// Removing the booster resets the block's timing to UNKNOWN, which the route check quoted
		// above treats as powered again.
		assertTrue(boosters.remove(booster));
		assertTrue(within(2000, () -> block.getTiming() == BoosterStatus.UNKNOWN));
	}

	@Test
	public void aTrackRouteSwitchesAndReleasesItsItems() throws InterruptedException {
		TrackElement turnout = accessories.createPlatform("W2", "", TurnoutState.STRAIGHT, TurnoutType.LEFT);
		assertTrue(accessories.canAdd(turnout));
		TrackRouteManager routes = (TrackRouteManager) layout.getRouteState();
		Block3 route = routes.createItem("T1", "");
		assertTrue(routes.canAdd(route));
		route.setItems(TrackRoute.of(Collections.singletonList(new PendingAction(turnout, TurnoutState.DIVERGING))));
		// Activating the route reserves the turnout at once, but switching it to DIVERGING is
		// polled.
		route.setActive(true);
		assertTrue(route.isActive());
		assertTrue(turnout.getReservation().isReserved());
		assertTrue(within(2000, () -> turnout.getState() == TurnoutState.DIVERGING));
		// Deactivating the route frees the turnout's reservation, which is polled; the turnout's
		// state is not checked afterwards.
		route.setActive(false);
		assertFalse(route.isActive());
		assertTrue(within(2000, () -> turnout.getReservation().isFree()));
	}

	@Test
	public void aStationLetsInNoMoreTrainsThanItHasTracks() throws InterruptedException {
		ElementRegistry blocks = layout.getTimetable();
		Block first = blocks.create("S1", ""), second = blocks.create("S2", "");
		assertTrue(blocks.add(first) && blocks.add(second));
		TrackListener2 trains = (TrackListener2) layout.getLayoutState();
		Segment standing = trains.create("IC", "", true), coming = trains.create("RE", "", true);
		assertTrue(trains.canAdd(standing) && trains.canAdd(coming));
		// The standing train is placed on S1 before the station exists, so S1 is already occupied
		// when the station is set up.
		trains.applyBlockChange(standing, BlockChangeType.SET_TO, first);
		Train station = layout.getLaneList().create("Central", "", StationType2.PASSENGERS);
		assertTrue(layout.getLaneList().add(station));
		station.setSpeedLimit(1);
		station.setMode(StationBlocks.fromCollection(Arrays.asList(
				StationBlock.of(new DirectedElement(first, GroupSide.NEXT), 1, 0, 0, false, true),
				StationBlock.of(new DirectedElement(second, GroupSide.NEXT), 1, 0, 0, false, true))));
		// entry records the station's decision: start sets 1 when the train may enter, stop sets
		// -1 when it must wait, and getSegment tells the station which train is asking.
		AtomicInteger entry = new AtomicInteger();
		Startable request = new Startable() {
			public boolean start() { entry.set(1); return true; }
			public void stop() { entry.set(-1); }
			public Segment getSegment() { return coming; }
		};
		// its one track is taken: the coming train waits, stopped, until the standing one leaves
		assertTrue(station.canEnter(request));
		// canEnter returns true, yet it has already called stop on the request, because the track
		// is taken.
		assertEquals(-1, entry.get());
		// Moving the standing train to a null block frees S1, after which the station calls start
		// on the waiting request.
		trains.applyBlockChange(standing, BlockChangeType.SET_TO, null);
		assertTrue(within(2000, () -> entry.get() == 1));
	}

	@Test
	public void theSystemAlarmActionRunsOnResume() throws InterruptedException {
		TaskHolder relay = relay("R5");
		ElementListener actions = layout.getConnections();
		// The action is registered under the name SYSTEM_ALARM; in this test, only resume sets
		// relay R5 ACTIVE through it.
		Route alarm = actions.newEntry("SYSTEM_ALARM", "", true);
		assertTrue(actions.canAdd(alarm));
		alarm.setActionItems(ActionItems.of(Collections.<IdentityKey>singletonList(
				new IndexedAccessory(relay, AccessoryState.ACTIVE, 0))));
		layout.resume();
		assertTrue(within(2000, () -> relay.getState() == AccessoryState.ACTIVE));
	}
}
