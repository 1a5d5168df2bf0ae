/*
 * Runs automatic train routes end to end on a layout loaded from route.tcd and connected to its
 * DEMO interface. Feedback contacts are switched by the tests to stand in for the train's
 * movement. Each test polls with within() until the route state, reservations, turnout positions,
 * signal aspects and train mode reach the expected values. Setup always reports the train's
 * presence in A first, and teardown closes the layout so that each test starts from a freshly
 * loaded project.
 */
package app.flow.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import accessory.RailLayout;
import accessory.TrackListener2;
import app.controller.ProjectController;
import app.project.ProjectFile;
import app.railway.control.Block;
import app.railway.control.Block3;
import app.railway.control.BlockChangeType;
import app.railway.control.ControlMode;
import app.railway.control.GroupSide;
import app.railway.control.Locomotive2;
import app.railway.control.Occupancy2;
import app.railway.control.RollingStock;
import app.railway.control.RouteUtils;
import app.railway.control.Segment;
import app.railway.control.SignalChain;
import app.railway.control.TimedValue;
import app.railway.control.TrackElement;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;
import app.railway.control.TurnoutState;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A train runs a train route automatically on a stand-alone layout loaded from a project file as
 * Main loads it, its DEMO interface connected (feedback simulated): block A leads over turnout W1
 * (diverging) to block B, the block of station Halt with a wait of one second, and over turnout W2
 * (straight) on to block C, the route's end; W1 straight leads to block D.
 */
public class TrainRouteJobTest {
	/**
	 * Created in setup and used only to load the project; the layout taken from it is what the
	 * tests drive.
	 */
	private ProjectController controller;
	private RailLayout layout;
	/**
	 * The layout state, used to start, finish and stop trains and to move other trains between
	 * blocks.
	 */
	private TrackListener2 trains;
	private Block a, b, c;
	private TrackElement turnout, turnout2;
	/**
	 * Feedback contacts for blocks A, B and C. Switching them ON or OFF is how these tests move
	 * the train.
	 */
	private RollingStock feedbackA, feedbackB, feedbackC;
	private Locomotive2 loc;
	/**
	 * The train IC, looked up by name; its getBlock() reports the route state (NONE, ACTIVE or
	 * FINISHING) and not a block.
	 */
	private Segment train;

	/**
	 * Polls the condition every 10 ms and returns true as soon as it holds, or false once the
	 * deadline has passed. The condition is checked before the deadline, so a condition that
	 * already holds passes even with zero time. assertFalse(within(...)) therefore asserts that a
	 * condition stays false for the whole period.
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

	@Before
	public void layout() throws InterruptedException {
		// route.tcd: train IC (locomotive L1) stands in A, its route R1 selected
		controller = ProjectController.create(null);
		// route.tcd holds train IC with locomotive L1 standing in A and route R1 selected.
		controller.finishLoad(ProjectFile.of(new File("src/test/resources/app/flow/path/route.tcd")));
		layout = (RailLayout) controller.getTrack();
		layout.connect();
		// Waits up to five seconds for the Demo interface to be active, because the tests that
		// follow depend on its feedback and locomotive output.
		assertTrue(within(5000, () -> layout.getPlan().getByName("Demo").isActive()));
		trains = layout.getLayoutState();
		a = layout.getTimetable().getByName("A");
		b = layout.getTimetable().getByName("B");
		c = layout.getTimetable().getByName("C");
		turnout = (TrackElement) layout.getRouteController().getByName("W1");
		turnout2 = (TrackElement) layout.getRouteController().getByName("W2");
		feedbackA = layout.getTurntable().getByName("FA");
		feedbackB = layout.getTurntable().getByName("FB");
		feedbackC = layout.getTurntable().getByName("FC");
		loc = layout.getSensors().getByName("L1");
		train = layout.getLayoutState().getByName("IC");
		// The train's presence in A must be reported before any route starts, since the route
		// begins from the train's block.
		layout.getTurntable().setMode(feedbackA, TimedValue.ON);
	}

	@After
	public void close() {
		layout.close();
	}

	@Test
	public void withoutALicenceAutomaticRoutesStayOff() throws InterruptedException {
		// RailLayout applied DefaultCapabilities (hasRoutes() = false)
		trains.setStart(train, true);
		// Starting is not enough here: the route state must stay NONE for the whole half second,
		// and neither B nor W1 may be touched.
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
		// Enter first, then leave, so that the train is never reported in no block at all while it
		// moves.
		layout.getTurntable().setMode(entered, TimedValue.ON);
		layout.getTurntable().setMode(left, TimedValue.OFF);
		// The train's control block moving to the new block is the sign that the entry has been
		// processed.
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
		// Both a positive weight on the train and a positive value on locomotive L1 are needed,
		// which shows the speed reached the DEMO interface.
		assertTrue(within(3000, () -> train.getWeight() > 0 && loc.getPriority() > 0));

		// it enters B, the station, and its station stop halts it on entry: while A still holds its
		// tail, before B's front feedback, W1 stays reserved (track route TX over it is refused);
		// with A left it is free; at B's front feedback it stops and waits its second before it goes
		// on to C
		layout.getTurntable().setMode(feedbackB, TimedValue.ON);
		// Entering B, the station, drops the train out of automatic mode at once, before B's front
		// feedback is reached.
		assertTrue(within(3000, () -> train.getReservation().getControl() == b && !train.getMode().isAutomatic()));
		Block3 tx = layout.getRouteState().getByName("TX");
		tx.setActive(true);
		// Activating track route TX is refused while W1 is still reserved for the train, whose
		// tail is still in A.
		assertFalse(tx.isActive());
		// Releasing A's feedback frees A, puts A's signal back to stop and then releases W1.
		layout.getTurntable().setMode(feedbackA, TimedValue.OFF);
		assertTrue(within(3000, () -> a.getState().isFree() && a.getAspect().isStop()));
		assertTrue(within(3000, () -> turnout.getReservation().isFree()));
		RollingStock front = layout.getTurntable().getByName("FB2");
		layout.getTurntable().setMode(front, TimedValue.ON);
		// FB2 is B's front feedback; at it the train stands, with weight zero and still not
		// automatic.
		assertTrue(within(3000, () -> train.getWeight() == 0 && !train.getMode().isAutomatic()));
		long stopped = System.currentTimeMillis();
		assertTrue(within(5000, () -> train.getReservation().getReserved().contains(c)));
		// The station wait is one second, and 900 ms leaves 100 ms of slack for timer and polling
		// jitter. C must not be reserved before the wait has run.
		assertTrue(System.currentTimeMillis() - stopped >= 900);
		assertTrue(within(3000, () -> train.getMode() == ControlMode.AUTOMATIC && train.getSpeed() > 0));

		// at C, the route's end, the route finishes and the train stops; with B left, the way into C
		// is free
		enter(feedbackC, feedbackB, c);
		// Clearing B's front feedback as well leaves C as the train's only block, which lets the
		// route finish there.
		layout.getTurntable().setMode(front, TimedValue.OFF);
		assertTrue(within(5000, () -> train.getBlock() == RouteState.NONE));
		assertFalse(train.getMode().isAutomatic());
		assertEquals(0.0F, train.getWeight(), 0.0F);
		// B and W2 are released only after the train has left B, which is why this is polled
		// separately.
		assertTrue(within(3000, () -> b.getState().isFree() && turnout2.getReservation().isFree()));
	}

	@Test
	public void withoutAWaitTheTrainKeepsTheWayAheadAsItEntersAndRunsThrough() throws InterruptedException {
		// R2 is selected instead of R1; going by this test, its stop in B has no wait.
		train.setChain(SignalChain.of(layout.getTurnouts().getByName("R2")));
		start();
		assertTrue(within(3000, () -> train.getReservation().getReserved().contains(c) && train.getSpeed() > 0));
		// in B, C stays reserved ahead and the route goes on
		enter(feedbackB, feedbackA, b);
		// For a full second after entering B the route state never leaves ACTIVE, so a station
		// without a wait does not halt the train.
		assertFalse(within(1000, () -> train.getBlock() != RouteState.ACTIVE));
		assertTrue(train.getReservation().getReserved().contains(c));
		assertTrue(train.getMode().isAutomatic());
		enter(feedbackC, feedbackB, c);
		assertTrue(within(5000, () -> train.getBlock() == RouteState.NONE));
	}

	@Test
	public void finishEndsTheRouteAtItsNextStationAndCancelAtOnce() throws InterruptedException {
		// train T2 stands behind IC in A, its route R5 (to D over W1 straight) started
		Segment behind = layout.getLayoutState().getByName("T2");
		// The sequence puts T2 behind IC in A, with IC, the active train taken from A's state,
		// kept in front.
		a.setState(TrainSequence.ofVarargs(1, TrainTarget.control(behind, GroupSide.NEXT, Double.NaN, null),
				a.getState().getActiveTrain()));
		start();
		trains.setStart(behind, true);
		assertTrue(within(3000, () -> train.getMode() == ControlMode.AUTOMATIC && train.getSpeed() > 0));
		// finishTrain does not stop the route at once; it only moves it to FINISHING, which ends
		// at the next station.
		trains.finishTrain(train);
		assertTrue(within(3000, () -> train.getBlock() == RouteState.FINISHING));
		// it enters B, its station, with T2 still in A, stands its wait there and then reaches B's
		// front feedback: the stop there gives up W1 at once, and T2's route, which holds D and waits
		// for W1, sets W1 straight and T2 runs
		layout.getTurntable().setMode(feedbackB, TimedValue.ON);
		assertTrue(within(3000, () -> train.getReservation().getControl() == b && !train.getMode().isAutomatic()));
		// The station wait entry for the train has gone from B's occupancy, since there is no wait
		// when finishing.
		assertTrue(within(3000, () -> b.getOccupancy().findByKey(train) == null));
		assertTrue(turnout.getReservation().isReserved());
		// T2 already holds D while it waits for W1, which IC still has reserved.
		assertTrue(behind.getReservation().getReserved().contains(layout.getTimetable().getByName("D")));
		layout.getTurntable().setMode(layout.getTurntable().getByName("FB2"), TimedValue.ON);
		// Reaching FB2 gives W1 up, and T2's waiting route then sets it straight and starts to
		// run.
		assertTrue(within(3000, () -> turnout.getState() == TurnoutState.STRAIGHT && behind.getSpeed() > 0));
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
		// Adds a one-second wait order for the train in A.
		RouteUtils.addSpeedAction(a, Occupancy2.forBlock(1000L, train));
		// For 1.5 s, longer than the one-second wait, the entry stays while the train still moves:
		// the wait does not count down yet.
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
		// Cancelling before the train has left releases the reserved B and W1, and the control
		// block stays A.
		assertTrue(within(3000, () -> b.getState().isFree()));
		assertTrue(within(3000, () -> turnout.getReservation().isFree()));
		assertSame(a, train.getReservation().getControl());
	}

	@Test
	public void anOccupiedBlockAheadIsNotReserved() throws InterruptedException {
		// A second train RE is created and then placed in B, which occupies it before IC's route
		// starts.
		Segment other = layout.getLayoutState().create("RE", "", true);
		assertTrue(trains.canAdd(other));
		trains.applyBlockChange(other, BlockChangeType.SET_TO, b);
		start();
		assertTrue(within(3000, () -> train.getBlock() == RouteState.ACTIVE));
		// The route goes ACTIVE but waits: for the whole half second B is never added to its
		// reservation.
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
