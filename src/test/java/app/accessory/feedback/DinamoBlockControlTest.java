/*
 * Drives a DinamoDevice through a network serial server on the local host, whose device object
 * records every request it receives and can report inputs. Each test creates an empty layout and
 * pauses it to start the store listeners. It then adds the interface and builds blocks addressed
 * on it, connects, and waits until the interface is active. Next it changes the layout and polls
 * the recorded requests for the expected element sequence. The try-with-resources block closes the
 * server, and the finally block closes the network provider's entries after each test.
 */
package app.accessory.feedback;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import accessory.RailLayout;
import accessory.TrackListener2;
import app.railway.control.Address;
import app.railway.control.Block;
import app.railway.control.BlockChangeType;
import app.railway.control.BlockSideInfo;
import app.railway.control.ControlType;
import app.railway.control.ElementRegistry;
import app.railway.control.FeedbackType;
import app.railway.control.GroupSide;
import app.railway.control.RollingStock;
import app.railway.control.Segment;
import app.railway.control.SpeedLimits;
import c.a.m.e.node.GroupNode;
import c.a.m.e.node.Node;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;
import nl.gallafen.communication.serial.network.NetworkProvider;
import stubs.devices.DinamoInterface;
import stubs.serial.SerialServer;

/**
 * A DINAMO interface on a layout (network serial server on 127.0.0.1) runs the block control:
 * a train in block A (address 5) that reserves block B (address 6) links their slots 4 and 5 on
 * the modules, unwiring A unlinks slot 4, and an input the modules report sets the interface's
 * feedback.
 */
public class DinamoBlockControlTest {

	/**
	 * Checks up to 60 times, 50 ms apart (about 3 s), then checks once more, so the return value
	 * is the condition's state at the end rather than a result of the loop count.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/**
	 * True when any recorded request equals elements exactly in length and order; for example,
	 * elements 0x22, 0, 4, 0, 5 match only a five-value request with those values, not a longer
	 * one that starts with them.
	 */
	private static boolean sent(DinamoInterface device, int... elements) {
		return device.requests.stream().anyMatch(r -> Arrays.equals(r, elements));
	}

	private static DinamoDevice dinamo(RailLayout layout) {
		DinamoDevice dinamo = new DinamoDevice();
		dinamo.applySettings(SerialSettings.create("@127.0.0.1:DINAMO", PortType.RS232, BaudRate.BAUD_19200,
				DataBits.DATA_8, StopBits.ONE_BIT, Parity.ODD, FlowControl.NONE));
		// filter passes the interface to the layout's plan in a one-element list.
		layout.getPlan().filter(Collections.singletonList(dinamo));
		return dinamo;
	}

	/**
	 * The block is enabled last, after its feedback target and single address are set.
	 */
	private static Block block(RailLayout layout, DinamoDevice dinamo, String name, int address) {
		Block block = layout.getTimetable().create(name, "");
		assertTrue(layout.getTimetable().add(block));
		block.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, dinamo));
		block.setAssignment(Address.single(address));
		layout.getTimetable().setEnabled(block, true);
		return block;
	}

	/**
	 * Only the neighbour node is given; the other fields are null, zero, false, NaN or the
	 * constants SpeedLimits.ZERO and BlockSideInfo.STATES.
	 */
	private static BlockSideInfo side(Node node) {
		return new BlockSideInfo(null, null, null, false, 0, 0, null, null, null, null, Float.NaN,
				Float.NaN, null, SpeedLimits.ZERO, BlockSideInfo.STATES, node);
	}

	@Test
	public void blockEventsReachTheModulesAndReportsTheLayout() throws Exception {
		DinamoInterface device = new DinamoInterface();
		try (SerialServer server = new SerialServer().addDevice("DINAMO", () -> device)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			DinamoDevice dinamo = dinamo(layout);
			RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, dinamo));
			sensor.setAssignment(Address.single(3));
			assertTrue(layout.getTurntable().canAdd(sensor));
			ElementRegistry blocks = layout.getTimetable();
			Block a = block(layout, dinamo, "A", 5);
			Block b = block(layout, dinamo, "B", 6);
			// A's PREV side points at B and B's NEXT side points at A, which makes the two blocks
			// neighbours for the reservation below.
			a.setCategory(side(GroupNode.of(b, GroupSide.PREV)));
			b.addCategory(side(GroupNode.of(a, GroupSide.NEXT)));
			TrackListener2 trains = (TrackListener2) layout.getLayoutState();
			Segment train = layout.getLayoutState().create("IC", "", true);
			assertTrue(trains.canAdd(train));
			// The train is put in A before connect, so the interface starts with A already
			// occupied.
			trains.applyBlockChange(train, BlockChangeType.SET_TO, a);
			layout.connect();
			assertTrue(waitFor(dinamo::isActive));

			// the train reserves B: output (link) slot 4 -> slot 5, with the disable flag
			trains.applyBlockChange(train, BlockChangeType.ADD_RESERVATION, b);
			assertTrue(waitFor(() -> sent(device, 0x22, 0, 4, 0, 5)));
			// A is unwired under the train: accessory (unlink) slot 4 down, with clean
			blocks.setEnabled(a, false);
			assertTrue(waitFor(() -> sent(device, 0x12, 0, 4)));

			// The reported input 3 matches the sensor's address 3, so the sensor's state turns on.
			device.report(3, true);
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			// The interface is closed inside the try block, before the server is closed.
			dinamo.close();
		} finally {
			NetworkProvider.getInstance().closeEntries();
		}
	}

	@Test
	public void removedBlockIsUnlinked() throws Exception {
		DinamoInterface device = new DinamoInterface();
		try (SerialServer server = new SerialServer().addDevice("DINAMO", () -> device)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			DinamoDevice dinamo = dinamo(layout);
			Block a = block(layout, dinamo, "A", 5);
			layout.connect();
			assertTrue(waitFor(dinamo::isActive));

			// removing A: accessory (unlink) slot 4 down, with clean
			assertTrue(layout.getTimetable().remove(a));
			assertTrue(waitFor(() -> sent(device, 0x12, 0, 4)));
			dinamo.close();
		} finally {
			NetworkProvider.getInstance().closeEntries();
		}
	}
}
