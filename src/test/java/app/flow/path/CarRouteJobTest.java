/*
 * Tests car routes and lane traffic on a layout built in code and on cars.tcd loaded through a
 * ProjectController. The built layout has lanes L1 and L2, car C1 in L1, and route CR1 over both
 * lanes. A car's route state is read from getBlock(). Waiting goes through within because route
 * start, lane entry and speed changes happen on other threads. Routes start only after
 * setEnabled(true) on the car store; setFlag alone leaves them off. setDirection on the feedback
 * store reports a car at a sensor, which places it in that sensor's lane.
 */
package app.flow.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import accessory.BlockManagerListener;
import accessory.CarManager;
import accessory.Lane;
import accessory.RailLayout;
import app.controller.ProjectController;
import app.project.ProjectFile;
import app.railway.control.Aspect;
import app.railway.control.BlockPosition;
import app.railway.control.CarRoute;
import app.railway.control.CarRoute2;
import app.railway.control.CarTarget;
import app.railway.control.CarType2;
import app.railway.control.ControlMode;
import app.railway.control.ControlState;
import app.railway.control.FeedbackSet;
import app.railway.control.FeedbackType;
import app.railway.control.GroupSide;
import app.railway.control.IntersectionState;
import app.railway.control.LaneSideInfo;
import app.railway.control.LaneSpeeds;
import app.railway.control.LayoutController;
import app.railway.control.TurnDirection;
import app.railway.control.Platform;
import app.railway.control.RollingStock;
import app.railway.control.RouteChain;
import app.railway.control.Target;
import app.railway.control.TrackBlock;
import app.railway.control.TrackPosition2;
import app.railway.control.WaitingChance;
import app.util.DequeList;
import app.util.ImmutableList2;
import c.a.m.e.node.GroupSegment;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

/**
 * A car route (lane L1 on to L2) started for a car in L1 on a stand-alone layout.
 */
public class CarRouteJobTest {
	/**
	 * JUnit makes a new instance for each test method, so every test gets a fresh empty layout.
	 */
	private final RailLayout layout = RailLayout.createEmpty();
	private TrackBlock car;
	private Target l1, l2;

	/**
	 * Polls every 10 ms until the condition holds or the deadline passes.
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

	private Target lane(String name) {
		// Creates and adds the lane; the test fails if add refuses it.
		Target lane = layout.getCrossings().create(name, "");
		assertTrue(layout.getCrossings().add(lane));
		return lane;
	}

	private static CarRoute stop(Target lane) {
		// A single stop at the lane's NEXT end, with no marker, ORDER, the default route type and
		// no waiting.
		return CarRoute.of(ImmutableList2.of(TrackPosition2.of(lane, GroupSide.NEXT)), RouteMarker.NONE,
				RouteOrder.ORDER, CarRoute.ROUTE_TYPE, WaitingChance.NEVER);
	}

	@Before
	public void layout() {
		l1 = lane("L1");
		l2 = lane("L2");
		// L1's NEXT end leads into L2's PREV end
		l1.setRoute(new LaneSideInfo(TurnDirection.DEPENDENT, -30F, -4F, -2.5F, null, false, LaneSpeeds.DEFAULT,
				GroupSegment.of(l2, GroupSide.PREV)));
		car = layout.getSettings().createItem("C1", "", CarType2.DEFAULT, true);
		assertTrue(layout.getSettings().canAdd(car));
		// Places the car in L1, the first stop of CR1.
		layout.getSettings().applyState(car, l1);
		Platform route = layout.getCars().create("CR1", "", true);
		route.addItem(CarRoute2.of(ImmutableList2.of(stop(l1), stop(l2))));
		car.setRoutes(RouteChain.of(route));
	}

	@Test
	public void aCarRouteLeadsTheCarOnAndStops() throws InterruptedException {
		// routes are on as a slave client's capabilities switch them on (the licence never does)
		layout.getSettings().setEnabled(true);
		// setEnabled must come before setFlag; the licence test shows that setFlag alone never
		// starts the route.
		layout.getSettings().setFlag(car, true);
		assertTrue(within(2000, () -> car.getBlock() == RouteState.ACTIVE));
		// the chain route finder leads the car out of L1 on to the route's next lane
		assertTrue(car.getTripProvider() instanceof ChainRouteFinder);
		// Building a trip from L1 must lead to L2, the route's next stop.
		assertSame(l2, car.getTripProvider().createRoute(l1).getNextSignal());
		// Clearing the route must bring the state back to NONE.
		layout.getSettings().clearBlock(car);
		assertTrue(within(2000, () -> car.getBlock() == RouteState.NONE));
	}

	@Test
	public void withoutARouteTheCarDrivesAtRandom() throws InterruptedException {
		// With an empty route chain the random router takes over; L2 is L1's only exit, so it is
		// still the lane chosen.
		car.setRoutes(RouteChain.EMPTY);
		layout.getSettings().setEnabled(true);
		layout.getSettings().setFlag(car, true);
		assertTrue(within(2000, () -> car.getBlock() == RouteState.ACTIVE));
		assertTrue(car.getTripProvider() instanceof RandomRouter);
		assertSame(l2, car.getTripProvider().createRoute(l1).getNextSignal());
	}

	@Test
	public void aLaneOfWeightZeroIsDrawnToo() {
		// The distances serve as weights. L2's weight of 0 must not drop it, so both candidates
		// must come back.
		l1.setDistance(3);
		l2.setDistance(0);
		DequeList<TrackPosition2> candidates = DequeList.empty();
		candidates.add(TrackPosition2.of(l1, GroupSide.NEXT));
		candidates.add(TrackPosition2.of(l2, GroupSide.PREV));
		assertEquals(2, RandomRouter.pickWeighted(candidates).size());
	}

	@Test
	public void withoutALicenceACarRouteStaysOff() throws InterruptedException {
		layout.getSettings().setFlag(car, true);
		// Waits the full 500 ms to show the state never leaves NONE.
		assertFalse(within(500, () -> car.getBlock() != RouteState.NONE));
		assertEquals(RouteState.NONE, car.getBlock());
	}

	/** A car detector at 10 in lane L2 reports the moving car C1 (as CalnevanController's position events do). */
	private void reportCarInL2() {
		BlockManagerListener feedbacks = layout.getTurntable();
		RollingStock sensor = feedbacks.createAccessory("F1", "", FeedbackType.OCCUPANCY);
		assertTrue(feedbacks.canAdd(sensor));
		// L2 is 100 long, and its only feedback, F1, sits at 10.
		l2.setLength(100F);
		l2.setPath(FeedbackSet.of(Collections.singletonList(BlockPosition.of(sensor, 10F))));
		// A speed of 30 makes the car reported as moving.
		car.setSpeed(30F);
		feedbacks.setDirection(sensor, CarTarget.ofFlagged(car));
	}

	@Test
	public void aCarReportedByALaneFeedbackEntersTheLaneAndIsStoppedWithoutARoute() throws InterruptedException {
		reportCarInL2();
		// the lane takes the car up at its feedback and moves it over from L1
		assertTrue(within(2000, () -> l2.getBlock().indexOfCar(car) == 0 && car.getSignal() == l2));
		assertEquals("F1", l2.getBlock().get(0).getFeedback().getName());
		// its traffic controller stops a car that is not manual and has no active car route
		assertTrue(within(2000, () -> car.getSpeed() == 0F));
	}

	@Test
	public void aManualCarIsLeftToDriveThroughTheLane() throws InterruptedException {
		car.setMode(ControlMode.MANUAL);
		reportCarInL2();
		assertTrue(within(2000, () -> car.getSignal() == l2));
		// neither the traffic controller nor the lane's dispatch of the moving car (start = STOP) stops it
		assertFalse(within(700, () -> car.getSpeed() != 30F));
	}

	/**
	 * A car as createItem makes it (no speed table, length 12) on car route CR1 of cars.tcd, at the given
	 * speed, reported by the feedback at 50 of the lane; then its route is started.
	 */
	private static TrackBlock reportedOnCR1(LayoutController file, String name, String feedback, Target lane,
			float speed) throws InterruptedException {
		// The casts give access to the car manager and feedback listener methods used below.
		CarManager cars = (CarManager) file.getSettings();
		TrackBlock c1 = cars.createItem(name, "", CarType2.DEFAULT, true);
		assertTrue(cars.canAdd(c1));
		// Length 12 is the spacing the C2 check relies on.
		c1.setLength(12F);
		c1.setRoutes(RouteChain.of(file.getCars().getByName("CR1")));
		c1.setSpeed(speed);
		BlockManagerListener feedbacks = (BlockManagerListener) file.getTurntable();
		feedbacks.setDirection(feedbacks.getByName(feedback), CarTarget.ofFlagged(c1));
		assertTrue(within(2000, () -> c1.getSignal() == lane));
		cars.setEnabled(true);
		cars.setFlag(c1, true);
		// The route is started only once the car is in the lane.
		assertTrue(within(2000, () -> c1.getBlock() == RouteState.ACTIVE));
		return c1;
	}

	private static float positionIn(Target lane, TrackBlock car) {
		int index = lane.getBlock().indexOfCar(car);
		// NaN when the car is not in the lane, so comparisons such as > 52F stay false and within
		// keeps waiting.
		return index < 0 ? Float.NaN : lane.getBlock().get(index).getDistance();
	}

	/** cars.tcd loaded as app.controller.Main loads it. */
	private static LayoutController loadCars(ProjectController controller) {
		// The path is relative, so it resolves against the working directory, which must be the
		// project root.
		controller.finishLoad(ProjectFile.of(new File("src/test/resources/app/flow/path/cars.tcd")));
		return controller.getTrack();
	}

	@Test
	public void aCarStopsAtTheRedOfTheIntersectionAndGoesOnAtGreen() throws InterruptedException {
		// (no shutdown: it would end the event dispatcher the other tests of this class use)
		LayoutController file = loadCars(ProjectController.create(null));
		Target lane = file.getCrossings().getByName("L1");
		ControlState x1 = file.getBlocks().getByName("X1");
		// X1 blocked shows red ("Stop, Expect -") at L1's exit
		x1.setState(IntersectionState.BLOCKED);
		assertTrue(within(2000, () -> Aspect.permit().equals(lane.getAspect())));
		// reported standing, so the started route drives it automatically (a car moving at its
		// start stays semi-automatic, and no green starts it again)
		TrackBlock car = reportedOnCR1(file, "C1", "F1", lane, 0F);
		// Passing 52 and then moving 5 more shows the car is driving beyond the feedback at 50
		// before a stop is expected.
		assertTrue(within(2000, () -> positionIn(lane, car) > 52F));
		float seen = positionIn(lane, car);
		assertTrue(within(2000, () -> positionIn(lane, car) > seen + 5F));
		// the car stops at the stop position, 4 before the lane end
		assertTrue(within(10000, () -> car.getSpeed() == 0F));
		assertEquals(96F, positionIn(lane, car), 2F);
		// C2 behind it stops short of its back
		TrackBlock c2 = reportedOnCR1(file, "C2", "F1", lane, 0F);
		assertTrue(within(2000, () -> positionIn(lane, c2) > 52F));
		assertTrue(within(10000, () -> c2.getSpeed() == 0F));
		// C2's position must be at least C1's length of 12 behind C1's position.
		assertTrue(positionIn(lane, c2) <= positionIn(lane, car) - 12F);
		// X1 in AUTO turns L1 green after its transition: C1 goes on
		x1.setState(IntersectionState.AUTO);
		// Up to 5 s for X1's transition before C1 must be moving again.
		assertTrue(within(5000, () -> car.getSpeed() > 0F));
	}

	@Test
	public void aCarWithoutASpeedTableIsStartedInItsLane() throws InterruptedException {
		LayoutController file = loadCars(ProjectController.create(null));
		Target lane = file.getCrossings().getByName("L2");
		// Reported at speed 0, so only the lane's traffic controller can make it move.
		TrackBlock car = reportedOnCR1(file, "C1", "F2", lane, 0F);
		// the lane's traffic controller starts the standing car on its route
		assertTrue(within(2000, () -> car.getSpeed() > 0F));
	}
}
