/*
 * Runs the interface that DeviceType.OM32 creates through the network serial server to an Om32Bus
 * and switches a turnout at address 5 to diverging, checking the pulse command for module 0,
 * output 5, that no frame ended in badFrames, and that a copy starting with 0x43 follows. The
 * interface is connected and active before the turnout is added. The finally block closes the
 * network provider's entries.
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
import stubs.devices.Om32Bus;
import stubs.serial.SerialServer;

/**
 * An OM32 interface on a layout, through the network serial server on 127.0.0.1 to the output
 * module bus stand-in: turnout 5 switched to diverging leaves as a checked five-byte pulse command
 * for module 0, output 5 (red), and its retransmitted copy.
 */
public class Om32DeviceTest {

	/**
	 * Up to 100 polls 50 ms apart, about 5 seconds, returning the final check.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	@Test
	public void switchesATurnout() throws Exception {
		Om32Bus bus = new Om32Bus();
		try (SerialServer server = new SerialServer().addDevice("OM32", () -> bus)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			// The cast reaches applySettings; it holds only while the created interface is a
			// SerialConnection.
			SerialConnection om32 = (SerialConnection) DeviceType.OM32.createInterface();
			om32.applySettings(SerialSettings.create("@127.0.0.1:OM32", PortType.RS232, BaudRate.BAUD_19200,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.ODD, FlowControl.NONE));
			layout.getPlan().filter(Collections.singletonList(om32));
			layout.connect();
			assertTrue(waitFor(om32::isActive));

			TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, om32));
			turnout.setAddressChain(AddressChain.of(5));
			layout.getRouteController().add(turnout);
			turnout.applyState(TurnoutState.DIVERGING);
			// module 0, pulse high on output 5 (address 5 = output 4, +1 for red)
			assertTrue(waitFor(() -> bus.frames.stream().anyMatch(f -> f[0] == 0x03
					&& (f[1] & 0x7F) == OutputFunction.PULSE_HIGH.getCode() && (f[2] & 0x7F) == 5)));
			// Checked once the command has arrived, so every frame seen up to then has landed in
			// frames and none in badFrames.
			assertTrue(bus.badFrames.isEmpty());
			// The copy differs from the first frame's 0x03 in byte 0 by the 0x40 bit.
			assertTrue(waitFor(() -> bus.frames.stream().anyMatch(f -> f[0] == 0x43))); // the retransmitted copy
			om32.close();
		} finally {
			NetworkProvider.getInstance().closeEntries();
		}
	}
}
