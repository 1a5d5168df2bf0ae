/*
 * Connects a PM32 serial interface, built from its device type, to a one-module chain through the
 * network serial server and checks one turnout end to end. A diverging command given right after
 * the connection turns active has to wait for the module start-up. So the chain first receives the
 * turnout's straight state as SWITCH_GREEN and only then SWITCH_RED. The module's own switch
 * report is what finally moves the turnout to DIVERGING. The finally block releases the network
 * provider's entries even when an assertion fails.
 */
package app.accessory.feedback;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import accessory.RailLayout;
import app.control.DeviceType;
import app.control.SerialConnection;
import app.railway.control.AddressChain;
import app.railway.control.ControlType;
import app.railway.control.TrackElement;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;
import nl.gallafen.communication.serial.network.NetworkProvider;
import stubs.devices.Pm32Chain;
import stubs.serial.SerialServer;

/**
 * A PM32 interface on a layout, through the network serial server on 127.0.0.1 to the PM32 chain
 * stand-in (one module): the module is found by polling, turnout 5 is set straight (SWITCH_GREEN
 * for module 0, output 4) on connecting; switched to diverging during the start-up it leaves as
 * SWITCH_RED after it, and the module's switch report of it sets the turnout.
 */
public class Pm32DeviceTest {

	/**
	 * Polls up to 100 times with 50 ms sleeps, about 5 s in all. It checks once more at the end,
	 * so a condition that turns true during the last sleep still passes.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/**
	 * True if any frame the chain received has bits 2 to 4 of byte 0 clear, the given opcode in
	 * bits 3 to 6 of byte 1 and the output in the low seven bits of byte 2.
	 */
	private static boolean sent(Pm32Chain chain, PM32Opcode opcode, int output) {
		return chain.frames.stream().anyMatch(f -> (f[0] & 0x1C) == 0 && ((f[1] >> 3) & 15) == opcode.getCode()
				&& (f[2] & 0x7F) == output);
	}

	@Test
	public void switchesATurnout() throws Exception {
		Pm32Chain chain = new Pm32Chain(1);
		try (SerialServer server = new SerialServer().addDevice("PM32", () -> chain)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			SerialConnection pm32 = (SerialConnection) DeviceType.PM32.createInterface();
			pm32.applySettings(SerialSettings.create("@127.0.0.1:PM32", PortType.RS232, BaudRate.BAUD_19200,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.ODD, FlowControl.NONE));
			layout.getPlan().filter(Collections.singletonList(pm32));
			TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, pm32));
			// Address 5 is the one the checks below expect to show up as module 0, output 4.
			turnout.setAddressChain(AddressChain.of(5));
			layout.getRouteController().add(turnout);
			layout.connect();
			assertTrue(waitFor(pm32::isActive));
			// switched while the connection still looks for modules: the command waits for the start-up
			turnout.applyState(TurnoutState.DIVERGING);
			// the start-up sets the turnout's state on the module first (module 0, output 4 green),
			// then red follows; the module's switch report sets the turnout
			assertTrue(waitFor(() -> sent(chain, PM32Opcode.SWITCH_RED, 4)));
			// No wait here: green must already be among the frames, because the start-up sends it
			// before red.
			assertTrue(sent(chain, PM32Opcode.SWITCH_GREEN, 4));
			// The turnout changes only when the module reports the switch, so this can lag behind
			// the red frame.
			assertTrue(waitFor(() -> turnout.getState() == TurnoutState.DIVERGING));
			pm32.close();
		} finally {
			NetworkProvider.getInstance().closeEntries();
		}
	}
}
