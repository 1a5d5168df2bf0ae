/*
 * Runs one end-to-end scenario against the P50X stub, served by the network serial server. The
 * Intellibox interface and an empty layout with a feedback and a loco are connected, and the test
 * first waits for the version read. It then checks the loco commands and their read-back by a
 * second loco, a turnout command and its reservation variant, and a reported sensor event. The
 * helpers lok and step decode the last recorded loco command and are shared by the direct check
 * and the read-back.
 */
package app.control.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import accessory.RailLayout;
import app.control.LocoChecks;
import app.control.SpeedStepConverter;
import app.railway.control.Address;
import app.railway.control.AddressChain;
import app.railway.control.ControlType;
import app.railway.control.FeedbackType;
import app.railway.control.Locomotive2;
import app.railway.control.Reservation;
import app.railway.control.RollingStock;
import app.railway.control.TrackElement;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import app.vehicle.action.SetReservation;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;
import nl.gallafen.communication.serial.network.NetworkProvider;
import stubs.devices.P50xStation;
import stubs.serial.SerialServer;
import train.net.protocol.DccAddress;

/**
 * An INTELLIBOX interface on a layout, through the network serial server on 127.0.0.1 to the P50X
 * stand-in: NOP selects P50X-only mode, loco 3 gets an XLok command, turnout 5 an XTrnt command,
 * and a sensor event reported by XEvent/XEvtSen sets the feedback.
 */
public class IntelliboxDeviceTest {

	/**
	 * Polls up to 60 times, 50 ms apart, and returns a final read so a success on the last round
	 * still counts.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/** The masked byte of the last LOK command of loco 3, -1 if none. */
	static int lok(P50xStation device, int index, int mask) {
		// A loco command is matched by first byte 0x80 with address bytes 3 and 0. index picks the
		// byte: 3 is the speed and 4 the flags.
		byte[] c = LocoChecks.last(device.commands, x -> (x[0] & 0xff) == 0x80 && x[1] == 3 && x[2] == 0);
		return c == null ? -1 : c[index] & mask;
	}

	/** The step of the last LOK command of loco 3 (speed 0-127, here for a 28-step decoder), -1 if none. */
	static int step(P50xStation device) {
		int v = lok(device, 3, 0x7F);
		// The speed, masked to 0-127, goes through SpeedStepConverter.stepToSpeed with 28 so it
		// can be compared with the layout's step. A missing command stays -1.
		return v < 0 ? -1 : SpeedStepConverter.stepToSpeed(v, 28);
	}

	@Test
	public void drivesSwitchesAndReportsFeedback() throws Exception {
		P50xStation device = new P50xStation();
		try (SerialServer server = new SerialServer().addDevice("IB", () -> device)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			IntelliboxSerialDevice ib = new IntelliboxSerialDevice();
			ib.applySettings(SerialSettings.create("@127.0.0.1:IB", PortType.RS232, BaudRate.BAUD_9600,
					DataBits.DATA_8, StopBits.TWO_BITS, Parity.NONE, FlowControl.RTS_CTS));
			layout.getPlan().filter(Collections.singletonList(ib));
			RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, ib));
			sensor.setAssignment(Address.single(3));
			assertTrue(layout.getTurntable().canAdd(sensor));
			Locomotive2 loco = LocoChecks.addLoco(layout, ib, DccAddress.DEFAULT_ADDRESS);
			layout.connect();
			assertTrue(waitFor(ib::isActive));
			assertNotNull(device.await(0xA0)); // version read

			// the last LOK (flags: 0x20 forward) and FUNC (bit 0 F1) commands of loco 3
			LocoChecks.check(loco, () -> step(device), () -> lok(device, 4, 0x20) != 0, () -> {
				// A function command is matched by first byte 0x88 with address bytes 3 and 0; bit
				// 0 of byte 3 holds F1.
				byte[] f = LocoChecks.last(device.commands, c -> (c[0] & 0xff) == 0x88 && c[1] == 3 && c[2] == 0);
				return f != null && (f[3] & 1) != 0;
			});
			// loco L2, added on address 3, reads the step, direction and F1 the station holds (LOKSTS)
			LocoChecks.readsBack(layout, ib, DccAddress.DEFAULT_ADDRESS, loco, () -> step(device));

			TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, ib));
			turnout.setAddressChain(AddressChain.of(5));
			layout.getRouteController().add(turnout);
			turnout.applyState(TurnoutState.DIVERGING);
			byte[] trnt = device.await(0x90);
			assertNotNull(trnt);
			// Masking with 0xff reads the address byte as unsigned before comparing it with 5.
			assertEquals(5, trnt[1] & 0xff); // address 5, low byte
			// reserving T1 (one address) sends TRNT for address 5 with 0x1000 (reservation) and 0x2000 (lock)
			ib.addTask(new SetReservation(turnout, Reservation.RESERVED));
			// Mask 0x37 keeps bits 0-2 and 4-5 of byte 2, and 0x30 requires bits 4 and 5 set with
			// bits 0-2 clear. In the 16-bit word that means 0x1000 and 0x2000 are on and the high
			// address bits are 0, as they are for address 5.
			assertTrue(waitFor(() -> LocoChecks.last(device.commands,
					c -> (c[0] & 0xff) == 0x90 && c[1] == 5 && (c[2] & 0x37) == 0x30) != null));

			// With input 1 sent first as bit 15, input 3 is bit 13, which is 0x2000.
			device.reportSensor(1, 0x2000); // module 1, input 3 (bits sent input 1 first)
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			layout.close(); // as the program closes: a poll cut short by the close is only reported
		} finally {
			// Releases the network provider's entries even when the server or an assertion fails.
			NetworkProvider.getInstance().closeEntries();
		}
	}
}
