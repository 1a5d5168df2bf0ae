package app.flow.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import accessory.InterfaceManager;
import accessory.LocomotiveItem;
import accessory.RailLayout;
import accessory.TrackListener2;
import accessory.TrainConsist;
import app.control.ControlInterface;
import app.control.DeviceType;
import app.railway.control.AccessoryState;
import app.railway.control.Address;
import app.railway.control.Block;
import app.railway.control.BlockChangeType;
import app.railway.control.BlockPosition;
import app.railway.control.BlockSideInfo;
import app.railway.control.ControlMode;
import app.railway.control.ControlType;
import app.railway.control.DirectedElement;
import app.railway.control.Direction;
import app.railway.control.ElementRegistry;
import app.railway.control.FeedbackSet;
import app.railway.control.FeedbackType;
import app.railway.control.GroupSide;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveType;
import app.railway.control.Occupancy2;
import app.railway.control.RollingStock;
import app.railway.control.RouteItem;
import app.railway.control.RouteUtils;
import app.railway.control.Segment;
import app.railway.control.SignalChain;
import app.railway.control.SpeedLimits;
import app.railway.control.TimedValue;
import app.railway.control.TrackElement;
import app.railway.control.TrainRoute2;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import app.railway.control.Vehicle;
import app.railway.control.WaitingChance;
import app.util.ImmutableList2;
import c.a.m.e.node.GroupNode;
import c.a.m.e.node.Node;
import c.a.m.e.node.TurnoutNode;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

/**
 * A train runs a train route automatically on a stand-alone layout (DEMO interface, feedback
 * simulated): block A leads over turnout W1 (diverging) to block B, a station with a wait of one
 * second, and on to block C, the route's end.
 */
public class TrainRouteJobTest {
	private final RailLayout layout = RailLayout.createEmpty();
	private final TrackListener2 trains = (TrackListener2) layout.getLayoutState();
	private Block a, b, c;
	private TrackElement turnout;
	private RollingStock feedbackA, feedbackB, feedbackC;
	private Locomotive2 loc;
	private Segment train;
	private Vehicle route;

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

	private static BlockSideInfo side(Node node) {
		return new BlockSideInfo(null, null, null, false, 0, 0, null, null, null, null, Float.NaN,
				Float.NaN, null, SpeedLimits.ZERO, BlockSideInfo.STATES, node);
	}

	private Block block(String name, RollingStock feedback) {
		ElementRegistry blocks = layout.getTimetable();
		Block block = blocks.create(name, "");
		assertTrue(blocks.add(block));
		block.setLength(200);
		block.setTransition(FeedbackSet.of(Collections.singletonList(BlockPosition.ofBlock(feedback))));
		return block;
	}

	private RollingStock feedback(String name) {
		RollingStock sensor = layout.getTurntable().createAccessory(name, "", FeedbackType.OCCUPANCY);
		assertTrue(layout.getTurntable().canAdd(sensor));
		return sensor;
	}

	@Before
	public void layout() {
		InterfaceManager interfaces = (InterfaceManager) layout.getPlan();
		ControlInterface demo = interfaces.createNode("Demo", "", DeviceType.DEMO, true);
		assertTrue(interfaces.canAdd(demo));
		turnout = layout.getRouteController().createPlatform("W1", "", TurnoutState.STRAIGHT, TurnoutType.LEFT);
		assertTrue(layout.getRouteController().canAdd(turnout));
		feedbackA = feedback("FA");
		feedbackB = feedback("FB");
		feedbackC = feedback("FC");
		a = block("A", feedbackA);
		b = block("B", feedbackB);
		c = block("C", feedbackC);
		// A's NEXT side: straight leads nowhere, diverging leads to B's PREV side
		a.setCategory(side(new TurnoutNode(turnout, 0, ImmutableList2.of(GroupNode.EMPTY, GroupNode.of(b, GroupSide.PREV)))));
		b.addCategory(side(GroupNode.of(a, GroupSide.NEXT)));
		b.setCategory(side(GroupNode.of(c, GroupSide.PREV)));
		c.addCategory(side(GroupNode.of(b, GroupSide.NEXT)));

		loc = layout.getSensors().createSection("L1", "", LocomotiveType.DIESEL, true, Direction.FORWARD);
		assertTrue(layout.getSensors().canAdd(loc));
		loc.setAssignment(Address.single(3));
		loc.setTarget(interfaces.getItemOf(ControlType.VEHICLES, demo));
		train = layout.getLayoutState().create("IC", "", true);
		assertTrue(trains.canAdd(train));
		LocomotiveItem lead = LocomotiveItem.createWithDirection(loc, Direction.FORWARD);
		train.setConsist(TrainConsist.ofCollection(Collections.singletonList(lead), lead));
		layout.getTurntable().setMode(feedbackA, TimedValue.ON);
		trains.applyBlockChange(train, BlockChangeType.SET_TO, a);

		route = layout.getTurnouts().create("R1", "", true);
		route.setItems(TrainRoute2.of(RouteItem.create(new DirectedElement(a, GroupSide.NEXT)),
				RouteItem.create(new DirectedElement(b, GroupSide.NEXT), WaitingChance.fixed(1)),
				RouteItem.create(new DirectedElement(c, GroupSide.NEXT), WaitingChance.NEVER)));
		train.setChain(SignalChain.of(route));
	}

	@Test
	public void withoutALicenceAutomaticRoutesStayOff() throws InterruptedException {
		// RailLayout applied DefaultCapabilities (hasRoutes() = false)
		trains.setStart(train, true);
		assertFalse(within(500, () -> train.getBlock() != RouteState.NONE));
		assertTrue(b.getState().isFree());
		assertEquals(TurnoutState.STRAIGHT, turnout.getState());
	}

	private void start() {
		// routes are on as a slave client's capabilities switch them on (the licence never does)
		trains.setRoutesEnabled(true);
		trains.setStart(train, true);
	}

	/** The train enters the given block over its feedback and leaves the one behind. */
	private void enter(RollingStock entered, RollingStock left, Block block) throws InterruptedException {
		layout.getTurntable().setMode(entered, TimedValue.ON);
		layout.getTurntable().setMode(left, TimedValue.OFF);
		assertTrue(within(3000, () -> train.getReservation().getControl() == block));
	}

	@Test
	public void aTrainRunsItsRouteStopsAtItsStationAndFinishes() throws InterruptedException {
		start();
		// the way ahead is reserved and its turnout set; A's exit signal clears for it
		assertTrue(within(3000, () -> train.getReservation().getReserved().contains(b)));
		assertTrue(within(3000, () -> turnout.getState() == TurnoutState.DIVERGING));
		assertTrue(turnout.getReservation().isReserved());
		assertEquals(RouteState.ACTIVE, train.getBlock());
		assertTrue(within(3000, () -> !a.getAspect().isStop()));
		// the controller hands the train to automatic driving: it runs at the signal's speed,
		// sent to the locomotive on the DEMO interface
		assertTrue(within(3000, () -> train.getMode() == ControlMode.AUTOMATIC));
		assertTrue(within(3000, () -> train.getWeight() > 0 && loc.getPriority() > 0));

		// it enters B, the station, stops there and waits its second before it goes on to C
		enter(feedbackB, feedbackA, b);
		assertTrue(within(3000, () -> a.getState().isFree() && a.getAspect().isStop()));
		assertTrue(within(3000, () -> train.getWeight() == 0 && !train.getMode().isAutomatic()));
		long stopped = System.currentTimeMillis();
		assertTrue(within(5000, () -> train.getReservation().getReserved().contains(c)));
		assertTrue(System.currentTimeMillis() - stopped >= 900);
		assertTrue(within(3000, () -> train.getMode() == ControlMode.AUTOMATIC && train.getSpeed() > 0));

		// at C, the route's end, the route finishes and the train stops
		enter(feedbackC, feedbackB, c);
		assertTrue(within(5000, () -> train.getBlock() == RouteState.NONE));
		assertFalse(train.getMode().isAutomatic());
		assertEquals(0.0F, train.getWeight(), 0.0F);
	}

	@Test
	public void finishEndsTheRouteAtItsNextStationAndCancelAtOnce() throws InterruptedException {
		start();
		assertTrue(within(3000, () -> train.getMode() == ControlMode.AUTOMATIC && train.getSpeed() > 0));
		trains.finishTrain(train);
		assertTrue(within(3000, () -> train.getBlock() == RouteState.FINISHING));
		enter(feedbackB, feedbackA, b);
		assertTrue(within(3000, () -> a.getState().isFree()));
		// cancel ends the route at once
		trains.stopTrain(train);
		assertTrue(within(3000, () -> train.getBlock() == RouteState.NONE));
		assertFalse(train.getMode().isAutomatic());
		assertEquals(0.0F, train.getWeight(), 0.0F);
	}

	@Test
	public void aBlockWaitCountsOnlyOnceTheTrainStands() throws InterruptedException {
		// a wait order of one second for the train in A, while it still runs (driven by hand: the
		// block's stop control leaves a manual train alone)
		train.setMode(ControlMode.MANUAL);
		train.setWeight(50.0F);
		assertTrue(within(3000, () -> train.getSpeed() > 0));
		RouteUtils.addSpeedAction(a, Occupancy2.forBlock(1000L, train));
		assertFalse(within(1500, () -> a.getOccupancy().findByKey(train) == null));
		// it stops: the block's wait timer runs and ends the wait
		train.setWeight(0.0F);
		assertTrue(within(3000, () -> a.getOccupancy().findByKey(train) == null));
	}

	@Test
	public void cancelBeforeLeavingReleasesTheWayAhead() throws InterruptedException {
		start();
		assertTrue(within(3000, () -> train.getReservation().getReserved().contains(b)));
		assertTrue(within(3000, () -> turnout.getReservation().isReserved()));
		trains.stopTrain(train);
		assertTrue(within(3000, () -> train.getBlock() == RouteState.NONE));
		assertTrue(within(3000, () -> b.getState().isFree()));
		assertTrue(within(3000, () -> turnout.getReservation().isFree()));
		assertSame(a, train.getReservation().getControl());
	}

	@Test
	public void anOccupiedBlockAheadIsNotReserved() throws InterruptedException {
		Segment other = layout.getLayoutState().create("RE", "", true);
		assertTrue(trains.canAdd(other));
		trains.applyBlockChange(other, BlockChangeType.SET_TO, b);
		start();
		assertTrue(within(3000, () -> train.getBlock() == RouteState.ACTIVE));
		assertFalse(within(500, () -> train.getReservation().contains(b)));
		assertFalse(turnout.getReservation().isReserved());
		// A's exit signal stays at stop and the train stands
		assertTrue(a.getAspect().isStop());
		assertFalse(train.getMode().isAutomatic());
		// once B is free the waiting route reserves it and the signal clears
		trains.applyBlockChange(other, BlockChangeType.SET_TO, null);
		assertTrue(within(3000, () -> train.getReservation().getReserved().contains(b)));
		assertTrue(within(3000, () -> !a.getAspect().isStop()));
	}
}
