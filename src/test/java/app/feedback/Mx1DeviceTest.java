/*
 * Runs an MX1 interface at 9600 baud through the serial server. It checks, from the frames the
 * station recorded, the LOC and FUNCTIONS commands for loco 3, the state read back by a second
 * loco on the same address, and the ACCESSORY command for turnout 5. It also checks that an MX9
 * feedback event turns sensor 3 on. Serial provider entries are closed in finally, even when an
 * assertion fails.
 */
package app.feedback;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import accessory.RailLayout;
import app.control.LocoChecks;
import app.railway.control.Address;
import app.railway.control.AddressChain;
import app.railway.control.ControlType;
import app.railway.control.FeedbackType;
import app.railway.control.Locomotive2;
import app.railway.control.RollingStock;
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
import stubs.devices.Mx10Station;
import stubs.serial.SerialServer;
import train.net.protocol.DccAddress;

/**
 * An MX1 interface on a layout, through the network serial server on 127.0.0.1 to the MX1
 * stand-in: locomotive 3 gets a LOC command (a loco added on its address afterwards reads its
 * state back), turnout 5 an ACCESSORY command for module 2, an MX9 feedback event of module 1
 * port 1 turns feedback 3 on.
 */
public class Mx1DeviceTest {

	/**
	 * Polls up to 100 times, 50 ms apart, about five seconds.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/** The masked byte of the last command to loco 3, -1 if none. */
	private static int last(Mx10Station station, int command, int index, int mask) {
		// A frame for loco 3 has 0 at byte 1, the command at byte 2 and the address at byte 4; the
		// chosen byte is masked. Command 2, index 6 and mask 0x20 give 0 when the loco runs
		// forward.
		byte[] m = LocoChecks.last(station.messages, x -> x.length >= 7 && x[1] == 0 && x[2] == command && x[4] == 3);
		return m == null ? -1 : m[index] & mask;
	}

	@Test
	public void drivesSwitchesAndReportsFeedback() throws Exception {
		Mx10Station station = Mx10Station.mx1();
		try (SerialServer server = new SerialServer().addDevice("MX1", () -> station)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			Mx1Device mx1 = new Mx1Device();
			mx1.applySettings(SerialSettings.create("@127.0.0.1:MX1", PortType.RS232, BaudRate.BAUD_9600,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS));
			layout.getPlan().filter(Collections.singletonList(mx1));
			RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, mx1));
			sensor.setAssignment(Address.single(3));
			assertTrue(layout.getTurntable().canAdd(sensor));
			Locomotive2 loco = LocoChecks.addLoco(layout, mx1, DccAddress.DEFAULT_ADDRESS);
			layout.connect();
			assertTrue(waitFor(mx1::isActive));

			// the last LOC command to loco 3 (speed, direction byte: 0x20 backward) and FUNCTIONS
			// command (F1 toggled: bit 0 of the field)
			LocoChecks.check(loco, () -> last(station, 2, 5, 0xFF), () -> last(station, 2, 6, 0x20) == 0,
					() -> last(station, 3, 6, 0x01) == 1);
			// loco L2, added on address 3, reads the speed, direction and F1 the station holds (LOC_QUERY)
			LocoChecks.readsBack(layout, mx1, DccAddress.DEFAULT_ADDRESS, loco, () -> last(station, 2, 5, 0xFF));

			TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, mx1));
			turnout.setAddressChain(AddressChain.of(5));
			layout.getRouteController().add(turnout);
			turnout.applyState(TurnoutState.DIVERGING);
			// ACCESSORY for module 2 (addresses 5-8), first output pair
			assertTrue(waitFor(() -> station.messages.stream().anyMatch(m -> m.length >= 6 && m[1] == 0 && m[2] == 0x04
					&& (m[3] & 0x3f) == 0 && m[4] == 2 && (m[5] & 6) == 0)));

			station.mx9Feedback(1, 1, 1);
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			// Closed before the server and provider entries shut down.
			mx1.close();
		} finally {
			NetworkProvider.getInstance().closeEntries();
		}
	}
}
