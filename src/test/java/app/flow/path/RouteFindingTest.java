/*
 * Tests route finding on a four-block graph built in memory: A branches to B or C, and each of
 * them leads on to D. Each block gets a length, and each NEXT side gets the node graph that leads
 * on from it. The route helper asks RouteFinder2 for a route from A's NEXT side to D's NEXT side
 * and turns it into "name direction" strings. The tests then occupy or disable blocks to change
 * which path is found.
 */
package app.flow.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import accessory.ItemRegistry;
import accessory.Train;
import app.railway.control.Block;
import app.railway.control.BlockSideInfo;
import app.railway.control.DirectedElement;
import app.railway.control.GroupSide;
import app.railway.control.SpeedLimits;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;
import app.util.ImmutableList2;
import c.a.m.e.node.GroupNode;
import c.a.m.e.node.Node;
import c.a.m.e.node.TurnoutNode;

/**
 * Best-first search over the node graph: A leads through a branch to B (long) or C (short), both
 * lead on to D.
 */
public class RouteFindingTest {
	/**
	 * Rebuilt before every test by layout(), so an occupancy or a disabled block set in one test
	 * never reaches another.
	 */
	private Block a, b, c, d;
	/**
	 * The train whose route is searched; it is kept across tests, and layout() sets its length
	 * again each time.
	 */
	private final Train train = new Train("IC", "", true);

	private static Block block(String name, float length) {
		Block block = new ItemRegistry(name, name);
		block.setLength(length);
		return block;
	}

	/** The node graph at the block's NEXT side. */
	private static void next(Block block, Node node) {
		// Only the last argument, the node, gets real content; every other field of the side is
		// null, false, zero, NaN or SpeedLimits.ZERO.
		block.setCategory(new BlockSideInfo(null, null, null, false, 0, 0, null, null, null, null, Float.NaN,
				Float.NaN, null, SpeedLimits.ZERO, BlockSideInfo.STATES, node));
	}

	@Before
	public void layout() {
		train.setLength(50);
		a = block("A", 100);
		b = block("B", 500);
		c = block("C", 200);
		d = block("D", 100);
		// a branch without a turnout behind it: both ways stay open
		next(a, new TurnoutNode(null, 0, ImmutableList2.of(GroupNode.of(b, GroupSide.PREV), GroupNode.of(c, GroupSide.PREV))));
		// B and C both lead into D's PREV side, so the two branches meet again and differ only in
		// B's and C's lengths.
		next(b, GroupNode.of(d, GroupSide.PREV));
		next(c, GroupNode.of(d, GroupSide.PREV));
	}

	/**
	 * The start block A never appears in the list, only the blocks after it. The final false
	 * argument is passed as it stands.
	 */
	private List<String> route() {
		List<String> names = new ArrayList<>();
		for (DirectedElement e : RouteFinder2.route(new DirectedElement(a, GroupSide.NEXT),
				new DirectedElement(d, GroupSide.NEXT), train, false)) {
			names.add(e.getElement().getName() + " " + e.getDirection().name());
		}
		return names;
	}

	@Test
	public void theCheapestPathIsTaken() {
		// C is 200 long against B's 500, and both go on through the same D, so the expected route
		// is C NEXT then D NEXT.
		assertEquals(List.of("C NEXT", "D NEXT"), route());
	}

	private void occupy(Block block) {
		// A sequence whose active train is another train marks the block occupied for the search.
		block.setState(TrainSequence.ofActiveTrain(
				TrainTarget.control(new Train("other", "", true), GroupSide.NEXT, Double.NaN, null)));
	}

	@Test
	public void anOccupiedBlockIsAvoided() {
		occupy(c);
		// With C taken, the longer branch through B is the only way left.
		assertEquals(List.of("B NEXT", "D NEXT"), route());
	}

	@Test
	public void noPathGivesAnEmptyRoute() {
		occupy(c);
		// C is occupied and B is disabled, so neither branch is open and the route comes back
		// empty rather than null or an error.
		b.tryEnable(false);
		assertTrue(route().isEmpty());
	}

	/** A train driven in on the NEXT way stays behind the one already there, which leaves first. */
	@Test
	public void aTrainDrivenInBehindAnotherLeavesAfterIt() {
		Train other = new Train("other", "", true);
		// The sequence starts with the other train active on NEXT, and then the searched train is
		// moved in on the same NEXT side.
		TrainSequence state = TrainSequence.ofActiveTrain(TrainTarget.control(other, GroupSide.NEXT, Double.NaN, null))
				.moveTrainWithSpeed(train, GroupSide.NEXT, Double.NaN, null);
		// The NEXT neighbour is still the train that was there first, which is the order in which
		// they leave.
		assertSame(other, state.getNeighbor(GroupSide.NEXT).getTrain());
	}
}
