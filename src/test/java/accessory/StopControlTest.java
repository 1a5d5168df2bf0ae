/*
 * Runs a one-locomotive train from block A into block B of an empty, unlicensed layout and checks
 * B's stop control through the train's getWeight value, which starts at 80 and is polled as the
 * train's speed. The @Before method builds both blocks, the two occupancy feedbacks of B, the
 * links between A and B, and the train placed in A heading NEXT. Each test then picks a control
 * mode and turns feedbacks on, waiting with within, since the control reacts on its own threads.
 * The third test stops by distance: a DEMO interface reports decoder steps so that the
 * locomotive's position can advance.
 */
package accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.control.ControlInterface;
import app.control.DeviceType;
import app.railway.control.Address;
import app.railway.control.Block;
import app.railway.control.BlockChangeType;
import app.railway.control.BlockPosition;
import app.railway.control.BlockSideInfo;
import app.railway.control.ControlMode;
import app.railway.control.ControlType;
import app.railway.control.Direction;
import app.railway.control.ElementRegistry;
import app.railway.control.FeedbackSet;
import app.railway.control.FeedbackType;
import app.railway.control.GroupSide;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveType;
import app.railway.control.RollingStock;
import app.railway.control.Segment;
import app.railway.control.SpeedLimits;
import app.railway.control.SpeedProfile;
import app.railway.control.TimedValue;
import app.util.ImmutableList2;
import c.a.m.e.node.GroupNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

/**
 * The block's stop control as RailLayout wires it: a train runs from block A into block B, whose
 * exit (NEXT) shows stop; B's feedbacks are an entry one and the front one of its NEXT side.
 */
public class StopControlTest {
	private final RailLayout layout = RailLayout.createEmpty();
	/**
	 * The cast gives access to canAdd and applyBlockChange; getLayoutState also creates the train
	 * itself.
	 */
	private final TrackListener2 trains = (TrackListener2) layout.getLayoutState();
	/**
	 * getTurntable returns the feedback registry; its setMode with TimedValue.ON is how the tests
	 * make a feedback report occupied.
	 */
	private final BlockManagerListener feedbacks = layout.getTurntable();
	private RollingStock entry, front;
	private Block a, b;
	private Locomotive2 loc;
	private Segment train;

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
	 * A side with only its front feedback and neighbour node set; both float fields are NaN, and
	 * the second one is where the length test passes its 5 cm back distance.
	 */
	private static BlockSideInfo side(RollingStock front, GroupNode node) {
		return new BlockSideInfo(front, null, null, false, 0, 0, null, null, null, null, Float.NaN,
				Float.NaN, null, SpeedLimits.ZERO, BlockSideInfo.STATES, node);
	}

	/**
	 * Creates an OCCUPANCY feedback and registers it, failing the setup if the layout refuses it.
	 */
	private RollingStock feedback(String name) {
		RollingStock sensor = feedbacks.createAccessory(name, "", FeedbackType.OCCUPANCY);
		assertTrue(feedbacks.canAdd(sensor));
		return sensor;
	}

	@Before
	public void layout() {
		ElementRegistry blocks = layout.getTimetable();
		a = blocks.create("A", "");
		b = blocks.create("B", "");
		assertTrue(blocks.add(a));
		assertTrue(blocks.add(b));
		entry = feedback("F1");
		front = feedback("F2");
		// B's feedbacks: entry is the one that pulls the train in from A, front is the one the
		// held train stops at.
		b.setTransition(FeedbackSet.of(Arrays.asList(BlockPosition.ofBlock(entry), BlockPosition.ofBlock(front))));
		// A's side leads to B's PREV side and B's added side leads back to A's NEXT, so a train in
		// A heading NEXT runs into B.
		a.setCategory(side(null, GroupNode.of(b, GroupSide.PREV)));
		b.addCategory(side(null, GroupNode.of(a, GroupSide.NEXT)));
		// B's other side carries the front feedback and no neighbour node, so nothing lies beyond
		// B's exit.
		b.setCategory(side(front, GroupNode.EMPTY));

		loc = layout.getSensors().createSection("L1", "", LocomotiveType.DIESEL, true, Direction.FORWARD);
		assertTrue(layout.getSensors().canAdd(loc));
		train = layout.getLayoutState().create("IC", "", true);
		assertTrue(trains.canAdd(train));
		LocomotiveItem lead = LocomotiveItem.createWithDirection(loc, Direction.FORWARD);
		train.setConsist(TrainConsist.ofCollection(Collections.singletonList(lead), lead));
		// The train starts in A; the next assertion confirms it heads NEXT, toward B, before any
		// feedback fires.
		trains.applyBlockChange(train, BlockChangeType.SET_TO, a);
		assertEquals(GroupSide.NEXT, a.getState().getActiveTrain().getLocation());
		// 80 is the starting value the tests compare against: 30 is the brake speed, 0 is a stop.
		train.setWeight(80.0F);
	}

	@Test
	public void aHeldTrainBrakesOnEntryAndStopsAtTheFrontFeedback() throws InterruptedException {
		train.setMode(ControlMode.SEMI);
		// With the train in A heading to B, entry turning on moves the train into B and frees A.
		feedbacks.setMode(entry, TimedValue.ON);
		// the train in A heading here enters B over its feedback and leaves A
		assertTrue(within(3000, () -> b.getState().getActiveTrain() != null
				&& b.getState().getActiveTrain().getTrain() == train));
		assertTrue(within(3000, () -> a.getState().isFree()));
		// Once in B, the train's reservation control is B.
		assertSame(b, train.getReservation().getControl());
		// B's exit shows stop: down to the layout's brake speed
		assertTrue(within(3000, () -> train.getWeight() == 30.0F));
		feedbacks.setMode(front, TimedValue.ON);
		// The front feedback turns the brake speed of 30 into 0.
		assertTrue(within(3000, () -> train.getWeight() == 0.0F));
	}

	@Test
	public void aTrainDrivenByHandIsNotHeld() throws InterruptedException {
		train.setMode(ControlMode.MANUAL);
		feedbacks.setMode(entry, TimedValue.ON);
		assertTrue(within(3000, () -> train.getReservation().getControl() == b));
		feedbacks.setMode(front, TimedValue.ON);
		// within returns false when the value never leaves 80 in 500 ms, so a MANUAL train keeps
		// its speed past both feedbacks.
		assertFalse(within(500, () -> train.getWeight() != 80.0F));
	}

	@Test
	public void aSideWithALengthStopsTheTrainByTheDistanceItRuns() throws InterruptedException {
		// the DEMO interface reports the decoder steps, by which the locomotive's position runs on
		InterfaceManager interfaces = (InterfaceManager) layout.getPlan();
		ControlInterface demo = interfaces.createNode("Demo", "", DeviceType.DEMO, true);
		assertTrue(interfaces.canAdd(demo));
		loc.setAssignment(Address.single(3));
		loc.setTarget(interfaces.getItemOf(ControlType.VEHICLES, demo));
		// B's NEXT side has no front feedback but a back distance: the train stops once it has run
		// its own length and 5 cm into B
		b.setCategory(new BlockSideInfo(null, null, null, false, 0, 0, null, null, null, null, Float.NaN,
				5.0F, null, SpeedLimits.ZERO, BlockSideInfo.STATES, GroupNode.EMPTY));
		// a calibrated locomotive (speed profile) whose position is known
		loc.setSpeedInfo(SpeedProfile.linear(126.0F, 126), Direction.NONE);
		// Length 10 plus the 5 cm back distance gives 15 cm; the final check compares the position
		// against 0.15, so the position counts in metres.
		train.setLength(10.0F);
		train.setMode(ControlMode.SEMI);
		feedbacks.setMode(entry, TimedValue.ON);
		assertTrue(within(3000, () -> train.getWeight() == 30.0F));
		// The wait is longer than the feedback tests' because the stop comes only after the train
		// has run the distance at brake speed.
		assertTrue(within(10000, () -> train.getWeight() == 0.0F));
		assertTrue(loc.getCargo().getPosition() >= 0.15);
	}
}
