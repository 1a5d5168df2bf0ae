/*
 * Runs a layout with a single DEMO interface and no device behind it. The loco's state is read
 * back from the layout's own loco object, because the interface applies each command to the
 * layout. Power can only be switched on after the interface is active.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import accessory.RailLayout;
import app.railway.control.AddressChain;
import app.railway.control.ControlType;
import app.railway.control.Locomotive2;
import app.railway.control.TrackElement;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import train.net.protocol.DccAddress;

/**
 * A stand-alone layout with one DEMO interface drives a locomotive and switches a turnout: the
 * simulated interface applies each command to the layout (no hardware).
 */
public class DemoInterfaceTest {

	/**
	 * Polls up to 100 times with 50 ms pauses (about 5 seconds) and returns the condition's value
	 * after the last check.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	@Test
	public void demoDrivesLocomotiveAndSwitchesTurnout() throws Exception {
		RailLayout layout = RailLayout.createEmpty();
		// createNode only builds the interface; the plan must be given it with add before anything
		// can target it.
		ControlInterface demo = layout.getPlan().createNode("", "", DeviceType.DEMO, true);
		layout.getPlan().add(demo);
		Locomotive2 loco = LocoChecks.addLoco(layout, demo, DccAddress.DEFAULT_ADDRESS);
		layout.connect();
		// connect runs on its own thread; a GO before the interface is connected is ignored
		assertTrue(waitFor(demo::isActive));
		layout.setPowerState(PowerState.GO);
		assertTrue(waitFor(() -> demo.getState() != null && demo.getState().isGo()));

		// the layout's loco as the interface sets it
		LocoChecks.check(loco, loco::getPriority, () -> loco.getStatus().isForward(),
				() -> loco.getSpeedProfile().getBit(1));

		TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
		turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, demo));
		turnout.setAddressChain(AddressChain.of(5));
		layout.getRouteController().add(turnout);
		turnout.applyState(TurnoutState.DIVERGING);
		assertTrue(waitFor(() -> turnout.getState() == TurnoutState.DIVERGING));
		// After the wait, this repeats the check so that a failure reports the state the turnout
		// actually holds.
		assertEquals(TurnoutState.DIVERGING, turnout.getState());
	}
}
