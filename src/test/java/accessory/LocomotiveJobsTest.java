/*
 * Drives locomotives of an empty, unlicensed layout, either bound to a DEMO interface or with
 * none, and checks that speed, direction and function requests show up in the state the locomotive
 * reports, that a speed overwritten before it is reported still lands on the last value, and that
 * only three locomotives are accepted. Commands to the interface are applied asynchronously, so
 * checks poll with within. demoLocomotive registers the interface, then creates a locomotive and
 * binds it to address 3 on the interface's vehicle item before any command is sent.
 */
package accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.control.ControlInterface;
import app.control.DeviceType;
import app.railway.control.Address;
import app.railway.control.ControlType;
import app.railway.control.Direction;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveType;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Driving locomotives on a stand-alone layout as RailLayout wires it, with the DEMO interface and
 * no licence (DefaultCapabilities).
 */
public class LocomotiveJobsTest {
	private final RailLayout layout = RailLayout.createEmpty();
	/**
	 * getSensors returns the CarUpdateListener that creates and registers locomotives and accepts
	 * decoder step requests.
	 */
	private final CarUpdateListener locomotives = layout.getSensors();

	/**
	 * Polls the condition every 10 ms and returns true as soon as it holds; it returns false only
	 * once more than millis have passed. The condition is tested before the clock, so one that
	 * already holds returns true at once.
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

	private Locomotive2 locomotive(String name) {
		// createSection only builds the locomotive; canAdd registers it, as the three-locomotive
		// count in the licence test shows, and fails when the layout refuses it.
		Locomotive2 loc = locomotives.createSection(name, "", LocomotiveType.DIESEL, true, Direction.FORWARD);
		assertTrue(locomotives.canAdd(loc));
		return loc;
	}

	private Locomotive2 demoLocomotive() {
		// The cast holds only while getPlan returns an InterfaceManager.
		InterfaceManager interfaces = (InterfaceManager) layout.getPlan();
		ControlInterface demo = interfaces.createNode("Demo", "", DeviceType.DEMO, true);
		assertTrue(interfaces.canAdd(demo));
		Locomotive2 loc = locomotive("L1");
		// Without a target the locomotive applies requests itself; binding it to the DEMO
		// interface's vehicle item sends them through that interface instead.
		loc.setAssignment(Address.single(3));
		loc.setTarget(interfaces.getItemOf(ControlType.VEHICLES, demo));
		return loc;
	}

	@Test
	public void speedDirectionAndFunctionReachTheDemoInterface() throws InterruptedException {
		Locomotive2 loc = demoLocomotive();

		loc.setSpeed(60.0F);
		// getSpeed returns the requested 60 at once, while getPriority only rises above 0 after
		// the interface has applied a step and reported it.
		assertEquals(60.0F, loc.getSpeed(), 0.0F);
		// the ramp turns the speed into decoder steps, sent as commands the DEMO interface applies
		assertTrue(within(3000, () -> loc.getPriority() > 0));

		// The test expects removeStatus(Direction.BACKWARD) to end with the reported status
		// BACKWARD once the interface has applied it.
		loc.removeStatus(Direction.BACKWARD);
		assertTrue(within(2000, () -> loc.getStatus() == Direction.BACKWARD));

		loc.setFlag(0, true);
		// Function 0 shows up as bit 0 of getSpeedProfile.
		assertTrue(within(2000, () -> loc.getSpeedProfile().getBit(0)));
	}

	@Test
	public void aSpeedSentBeforeThePreviousStepIsReportedIsNotLost() throws InterruptedException {
		Locomotive2 loc = demoLocomotive();
		loc.setSpeed(60.0F);
		// the DEMO interface has not reported the step for 60 yet: the loc still reports step 0
		loc.setSpeed(0.0F);
		// a function command queued behind both steps: once it is applied, so are they
		loc.setFlag(0, true);
		assertTrue(within(2000, () -> loc.getSpeedProfile().getBit(0)));
		// The later request for 0 wins over 60: the reported step ends at 0, not at the step for
		// 60.
		assertEquals(0, loc.getPriority());
	}

	@Test
	public void aStopAfterADecoderStepCommandStopsTheLocomotive() throws InterruptedException {
		Locomotive2 loc = demoLocomotive();
		// a client's SET_DECODER_STEP: the step becomes the locomotive's desired speed
		locomotives.setIndex(loc, 10);
		assertTrue(within(2000, () -> loc.getPriority() == 10));
		loc.setSpeed(0.0F);
		// A zero speed after a raw step must still bring the reported step back to 0.
		assertTrue(within(2000, () -> loc.getPriority() == 0));
	}

	@Test
	public void withoutALicenceTheFourthLocomotiveIsRefused() {
		locomotive("L1");
		locomotive("L2");
		locomotive("L3");
		// The type differs from the three before it, yet it is still refused, so the cap counts
		// locomotives of every type.
		Locomotive2 fourth = locomotives.createSection("L4", "", LocomotiveType.STEAM, true, Direction.FORWARD);
		assertFalse(locomotives.canAdd(fourth));
		assertEquals(3, locomotives.getAll().size());
	}

	@Test
	public void aNegativeSpeedStopsBeforeTheDirectionIsReversed() {
		Locomotive2 loc = locomotive("L5");
		loc.setSpeed(40.0F);
		// After reset5 the speed of 40 is gone and the status is BACKWARD, both applied at once
		// because there is no interface.
		loc.reset5();
		// without an interface the requests are applied at once
		assertEquals(0.0F, loc.getSpeed(), 0.0F);
		assertEquals(Direction.BACKWARD, loc.getStatus());
	}
}
