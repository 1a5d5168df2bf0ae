/*
 * Shared helpers for driver tests: addLoco places loco L1 (address 3, F0 and F1) on a device's
 * vehicle slot before the layout connects. check then drives it through four states and reads each
 * one back from the stub device's view, given as suppliers. readsBack builds on the state check
 * leaves (backward, F1 on): it drives the loco and adds a second loco on the same address, whose
 * state must be read from the device. All waits poll for up to about 5 seconds, and failures
 * report what the device shows.
 */
package app.control;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import accessory.RailLayout;
import accessory.SpeedMathKt;
import app.railway.control.Address;
import app.railway.control.Car;
import app.railway.control.ControlType;
import app.railway.control.Direction;
import app.railway.control.IndexedTable;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveType;

/**
 * For the driver tests: locomotive 3 of a layout as a device stand-in decodes it. The loco is
 * added standing before the layout connects; {@link #check} then waits for the stand-in to hold
 * step 0 forward (sent at connect), the step speed 60 gives on the loco's decoder forward, step 0
 * backward with F1 off after a reverse, and F1 on with step 0 backward after F1 is switched on.
 * {@link #readsBack} then drives it at speed 60 and adds a second loco on its address, which the
 * device reads from its stand-in.
 */
public final class LocoChecks {

	/**
	 * Only static helpers, so no instances.
	 */
	private LocoChecks() {
	}

	/**
	 * Polls up to 100 times with 50 ms pauses and returns the condition's value after the last
	 * check.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/**
	 * Loco "L1" with the decoder at address 3 and functions F0, F1, standing forward, on the
	 * device's vehicle slot of the layout.
	 */
	public static Locomotive2 addLoco(RailLayout layout, ControlInterface device, train.net.protocol.Address decoder) {
		return addLoco(layout, device, decoder, "L1");
	}

	/**
	 * The name is a parameter so that readsBack can add a second loco, "L2", on the same address
	 * 3.
	 */
	private static Locomotive2 addLoco(RailLayout layout, ControlInterface device, train.net.protocol.Address decoder,
			String name) {
		Locomotive2 loco = layout.getSensors().createSection(name, "Loco", LocomotiveType.MISC, true, Direction.FORWARD);
		// The target must be the device's VEHICLES item, so the loco's commands go through that
		// device.
		loco.setTarget(layout.getPlan().getItemOf(ControlType.VEHICLES, device));
		loco.setAssignment(Address.single(3));
		loco.setModel(decoder);
		loco.setFunctions(IndexedTable.of(Car.OTHER, Car.OTHER)); // F0 and F1
		layout.getSensors().add(loco);
		return loco;
	}

	/** The last of the frames that matches, or null. */
	public static byte[] last(List<byte[]> frames, Predicate<byte[]> which) {
		// Walks the whole list and keeps overwriting found, so the last match wins. An empty list
		// or no match gives null.
		byte[] found = null;
		for (byte[] f : frames) {
			if (which.test(f)) {
				found = f;
			}
		}
		return found;
	}

	/**
	 * Drives the loco and checks the stand-in's view of it after each command.
	 *
	 * @param step the decoder step of the last speed the stand-in got for the loco, -1 while it got none
	 * @param forward the last direction it got is forward
	 * @param f1 the last F1 state it got
	 */
	public static void check(Locomotive2 loco, IntSupplier step, BooleanSupplier forward, BooleanSupplier f1)
			throws InterruptedException {
		// Standing backward needs both step 0 and the last direction not forward.
		BooleanSupplier standsBackward = () -> step.getAsInt() == 0 && !forward.getAsBoolean();
		expect("at connect", waitFor(() -> step.getAsInt() == 0 && forward.getAsBoolean()), step, forward, f1);
		loco.setSpeed(60.0F);
		// The expected step comes from the loco's own speed conversion, so the check does not
		// depend on how many steps the decoder has.
		int step60 = SpeedMathKt.speedToStepFor(loco, 60.0F);
		expect("speed 60 (step " + step60 + ")", waitFor(() -> step.getAsInt() == step60 && forward.getAsBoolean()),
				step, forward, f1);
		Thread.sleep(300); // at a user's pace: the station's answers to the speed arrive before the reverse
		loco.reset5();
		// The layout's loco must also report backward, not only the device.
		boolean reversed = waitFor(() -> standsBackward.getAsBoolean() && loco.getStatus().isBackward());
		Thread.sleep(300); // a command still on its way arrives
		// F1 must still be off after the reverse, so the reverse did not switch functions on.
		expect("reversed", reversed && standsBackward.getAsBoolean() && !f1.getAsBoolean(), step, forward, f1);
		loco.setFlag(1, true);
		// Switching F1 on must not change the speed or the direction.
		expect("F1 on", waitFor(f1) && standsBackward.getAsBoolean(), step, forward, f1);
	}

	/**
	 * After {@link #check}: drives the loco at speed 60 and, once the stand-in got that step, adds
	 * loco "L2" (forward, standing, F1 off) on its address; the device reads L2's state from the
	 * stand-in, which must give the step of speed 60, backward and F1 on.
	 */
	public static void readsBack(RailLayout layout, ControlInterface device, train.net.protocol.Address decoder,
			Locomotive2 loco, IntSupplier step) throws InterruptedException {
		loco.setSpeed(60.0F);
		int step60 = SpeedMathKt.speedToStepFor(loco, 60.0F);
		// Waiting for the step first means the device holds the driven state before L2 asks for
		// it.
		assertTrue(waitFor(() -> step.getAsInt() == step60));
		Locomotive2 added = addLoco(layout, device, decoder, "L2");
		// L2 was created forward, standing and with F1 off, so step60, backward and F1 on can only
		// come from reading the device.
		boolean read = waitFor(() -> added.getPriority() == step60 && added.getStatus().isBackward()
				&& added.getSpeedProfile().getBit(1));
		assertTrue(String.format("L2: step %d (step %d driven), %s, F1 %b", added.getPriority(), step60,
				added.getStatus(), added.getSpeedProfile().getBit(1)), read);
	}

	/** Fails with the stand-in's view of the loco unless ok. */
	private static void expect(String when, boolean ok, IntSupplier step, BooleanSupplier forward,
			BooleanSupplier f1) {
		// The suppliers are read again here, so the message shows the device's state at the moment
		// of failure.
		assertTrue(String.format("%s: step %d, forward %b, F1 %b", when, step.getAsInt(), forward.getAsBoolean(),
				f1.getAsBoolean()), ok);
	}
}
