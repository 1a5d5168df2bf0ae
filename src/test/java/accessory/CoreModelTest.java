/*
 * Exercises the block registry and train consists of an empty layout with no licence: adding,
 * finding and removing blocks by name, the cap of sixteen blocks, listener notice of a description
 * change, automatic signals falling to stop when the layout pauses, and dropping a locomotive that
 * a consist lists twice. JUnit builds a new instance for each test, so the fields give every test
 * its own fresh layout and no state carries from one test to the next.
 */
package accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.railway.control.Aspect;
import app.railway.control.Block;
import app.railway.control.Direction;
import app.railway.control.ElementAttribute;
import app.railway.control.ElementRegistry;
import app.railway.control.GroupSide;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveType;
import app.railway.control.TrackFlag;
import app.util.EnumBitSet;
import app.station.listeners.BaseGroupListener;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * The layout model as BaseController wires it for a stand-alone layout, with no licence.
 */
public class CoreModelTest {
	/**
	 * Built per test instance, so each test starts with no blocks, locomotives or listeners.
	 */
	private final RailLayout layout = RailLayout.createEmpty();
	/**
	 * getTimetable returns the ElementRegistry that holds the blocks; every block test creates and
	 * registers through it.
	 */
	private final ElementRegistry blocks = layout.getTimetable();

	@Test
	public void aBlockIsCreatedFoundAndRemoved() {
		Block block = blocks.create("B1", "Platform 1");
		assertTrue(blocks.add(block));
		assertSame(block, blocks.getByName("B1"));
		// create only builds a block; add is the step that registers it, and it refuses a second
		// block named "B1" while the first is present.
		assertFalse(blocks.add(blocks.create("B1", "same name")));
		assertTrue(blocks.remove(block));
		// Once removed, the name lookup gives null rather than the old block.
		assertNull(blocks.getByName("B1"));
	}

	@Test
	public void withoutALicenceTheSeventeenthBlockIsRefused() {
		// B1 to B16 fill the unlicensed limit exactly, so the seventeenth add is the first to fail
		// and the size stays at 16.
		for (int i = 1; i <= 16; i++) {
			assertTrue(blocks.add(blocks.create("B" + i, "")));
		}
		assertFalse(blocks.add(blocks.create("B17", "")));
		assertEquals(16, blocks.size());
	}

	@Test
	public void aPropertyChangeReachesTheBlocksListener() throws InterruptedException {
		Block block = blocks.create("B1", "Platform 1");
		blocks.add(block);
		// The listener may be called on another thread, so a latch with a 2-second wait takes the
		// place of an immediate check, and an AtomicReference carries the old value back to the
		// test thread.
		CountDownLatch heard = new CountDownLatch(1);
		AtomicReference<Object> previous = new AtomicReference<>();
		block.addListener(new BaseGroupListener() {
			@Override
			public void onAttributeChanged(Block changed, ElementAttribute attribute, Object oldValue) {
				// Only the DESCRIPTION change of this block counts down, so other notices from
				// adding the block cannot satisfy the latch.
				if (changed == block && attribute == ElementAttribute.DESCRIPTION) {
					previous.set(oldValue);
					heard.countDown();
				}
			}
		});
		block.setDescription("Yard");
		assertEquals("Yard", block.getDescription());
		assertTrue(heard.await(2, TimeUnit.SECONDS));
		// The listener receives the value before the change, here "Platform 1" rather than "Yard".
		assertEquals("Platform 1", previous.get());
	}

	@Test
	public void pausingSetsTheAutomaticSignalsToStop() throws InterruptedException {
		Block block = blocks.create("B1", "");
		blocks.add(block);
		// AUTO_SIGNALS makes the block's signal one that the pause acts on.
		block.setOptions(EnumBitSet.of(TrackFlag.AUTO_SIGNALS));
		// A caution aspect toward NEXT is not stop, so the stop seen later can only come from the
		// pause.
		block.allows(Aspect.caution(), GroupSide.NEXT);
		assertFalse(block.getAspect().isStop());
		layout.applyPaused(true);
		// The pause takes effect asynchronously: polls every 10 ms for up to 2 seconds, then
		// checks the stronger isStopAll rather than isStop alone.
		long end = System.currentTimeMillis() + 2000;
		while (!block.getAspect().isStop() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(block.getAspect().isStopAll());
	}

	/**
	 * The timeout turns a withoutLocomotive call that never returns into a failure instead of a
	 * hung build.
	 */
	@Test(timeout = 5000)
	public void aLocomotiveListedTwiceLeavesTheConsistEntirely() {
		Locomotive2 l1 = layout.getSensors().createSection("L1", "", LocomotiveType.DIESEL, true, Direction.FORWARD);
		Locomotive2 l2 = layout.getSensors().createSection("L2", "", LocomotiveType.DIESEL, true, Direction.FORWARD);
		LocomotiveItem lead = LocomotiveItem.createWithDirection(l1, Direction.FORWARD);
		LocomotiveItem second = LocomotiveItem.createWithDirection(l2, Direction.FORWARD);
		// lead sits at positions 0 and 2 and is also the leader, so l1 appears twice in the list.
		TrainConsist consist = TrainConsist.ofCollection(Arrays.asList(lead, second, lead), lead);
		TrainConsist rest = consist.withoutLocomotive(l1);
		// Both entries for l1 go, leaving only l2, now at index 0.
		assertEquals(1, rest.size());
		assertEquals(-1, rest.indexOf(l1));
		assertEquals(0, rest.indexOf(l2));
	}
}
