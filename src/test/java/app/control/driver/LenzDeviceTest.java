/*
 * Runs one shared scenario, drivesAndSwitches, once for each XpressNet device type, and each run
 * builds a fresh stub, server and layout. For types that have a loco, it checks speed, direction
 * and F1 from the recorded frames, then has a second loco read them back. On LENZ it also counts
 * the speed frames that follow one step command. Turnout 5 is then switched and read back by a
 * second turnout. Every type, the S88 one included, ends with the feedback check. The helpers scan
 * the frame list that the stub fills while the driver runs.
 */
package app.control.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.junit.Test;

import accessory.RailLayout;
import app.control.DeviceType;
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
import stubs.devices.XpressNetLi;
import stubs.serial.SerialServer;
import train.net.protocol.DccAddress;

/**
 * The serial XpressNet interfaces (LENZ LI100/LI101, LENZ_USB, HORNBY, MOBASBS, ZF5, ROCO,
 * S88_XPRESSNET_LI) on a layout, through the network serial server on 127.0.0.1 to the XpressNet
 * stand-in: loco 3 gets a speed frame, turnout 5 an accessory frame, a loco and a turnout added
 * on those addresses afterwards read what the stand-in holds, a feedback broadcast of module 1
 * input 3 turns feedback 3 on.
 */
public class LenzDeviceTest {

	/**
	 * Polls up to 100 times, 50 ms apart (about five seconds), and returns a final read so a
	 * success on the last round still counts.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/**
	 * The masked speed byte of the last speed frame of loco 3 or of its loco database entry (MoBaSbS
	 * at connect), -1 if none.
	 */
	private static int speed(XpressNetLi device, int mask) {
		// Takes the last frame of either form for loco 3: an E4 frame whose second byte has high
		// nibble 1, or an EC DA frame. The speed byte sits at index 4 in the first form and index
		// 6 in the second, which the index choice below picks.
		byte[] f = LocoChecks.last(device.frames, x -> x[0] == (byte) 0xE4 && (x[1] & 0xF0) == 0x10 && x[3] == 3
				|| x[0] == (byte) 0xEC && x[1] == (byte) 0xDA && x[3] == 3);
		// For example, a frame E4 12 00 03 8B with mask 0x7F yields 0x0B, which is 11. With mask
		// 0x80 it yields the direction bit.
		return f == null ? -1 : f[f[0] == (byte) 0xE4 ? 4 : 6] & mask;
	}

	/** The speed frames of loco 3 among the frames from the given index on. */
	private static long speedFrames(XpressNetLi device, int from) {
		// Counts only E4 speed frames, not the EC DA form, and only those from index from onward.
		// Frames sent before the caller took a snapshot of the list size are therefore ignored.
		return device.frames.stream().skip(from)
				.filter(x -> x[0] == (byte) 0xE4 && (x[1] & 0xF0) == 0x10 && x[3] == 3).count();
	}

	private static void drivesAndSwitches(DeviceType type) throws Exception {
		XpressNetBase station = (XpressNetBase) type.createInterface();
		// The stub is told whether to act as the ROCO variant; every other type gets the default
		// behaviour.
		XpressNetLi device = new XpressNetLi(type == DeviceType.ROCO);
		try (SerialServer server = new SerialServer().addDevice("LI", () -> device)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			station.applySettings(SerialSettings.create("@127.0.0.1:LI", PortType.RS232, BaudRate.BAUD_9600,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS));
			layout.getPlan().filter(Collections.singletonList(station));
			RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, station));
			sensor.setAssignment(Address.single(3));
			assertTrue(layout.getTurntable().canAdd(sensor));
			// The S88 type gets no loco, so the whole loco and turnout block below is skipped and
			// only feedback is tested.
			Locomotive2 loco = type == DeviceType.S88_XPRESSNET_LI ? null
					: LocoChecks.addLoco(layout, station, DccAddress.SHORT_ADDRESS);
			layout.connect();
			assertTrue(waitFor(station::isActive));

			if (loco != null) {
				// the last speed (bit 7 forward; 14 steps: 0 stop, 1 emergency stop, then step + 1) and
				// function group 1 (bit 0 F1) frames of loco 3
				IntSupplier step = () -> {
					// Masking with 0x7F drops the direction bit. Raw 0 or 1 maps to step 0, and
					// higher values map to value minus 1, so 11 gives step 10. A missing frame
					// passes through as -1.
					int v = speed(device, 0x7F);
					return v < 0 ? -1 : Math.max(0, v - 1);
				};
				LocoChecks.check(loco, step, () -> speed(device, 0x80) != 0, () -> {
					// Function group 1 is matched by a second byte of exactly 0x20, whereas the
					// speed filter checks only the high nibble.
					byte[] f = LocoChecks.last(device.frames, x -> x[0] == (byte) 0xE4 && x[1] == 0x20 && x[3] == 3);
					return f != null && (f[4] & 1) != 0;
				});
				// loco L2, added on address 3, reads the step, direction and F1 the station holds (E3 00)
				LocoChecks.readsBack(layout, station, DccAddress.SHORT_ADDRESS, loco, step);
				// Awaiting by the first byte alone returns an E4 frame, and its address bytes and
				// checksum are then checked.
				byte[] lok = device.await(0xE4);
				assertNotNull(lok);
				assertEquals(0, lok[2]); // address high byte
				assertEquals(3, lok[3]); // address low byte
				// The sixth byte must equal the XOR of the five bytes before it.
				assertEquals(lok[0] ^ lok[1] ^ lok[2] ^ lok[3] ^ lok[4], lok[5]); // checksum

				// a decoder step command gives one speed frame (LocomotiveManager.setIndex, checked once)
				if (type == DeviceType.LENZ) {
					Thread.sleep(300); // the commands before have gone out
					// The size is read after the pause so that frames still in flight from earlier
					// commands fall outside the count.
					int sent = device.frames.size();
					layout.getSensors().setIndex(loco, 10);
					assertTrue(waitFor(() -> speedFrames(device, sent) > 0));
					// The second pause gives any extra speed frame time to arrive, so the equality
					// proves exactly one frame and not merely at least one.
					Thread.sleep(300);
					assertEquals(1, speedFrames(device, sent));
				}

				TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
				turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, station));
				turnout.setAddressChain(AddressChain.of(5));
				layout.getRouteController().add(turnout);
				turnout.applyState(TurnoutState.DIVERGING);
				byte[] trnt = device.await(0x52);
				assertNotNull(trnt);
				assertEquals(1, trnt[1]); // turnout 5: group 1, first pair
				// Bits 1-2 of byte 2 select the pair within the group; 0 is the first pair,
				// matching group 1 in byte 1 for turnout 5.
				assertEquals(0, (trnt[2] >> 1) & 3);
				// turnout T2 on address 5, added once the output is off (and T1's siblings are set), reads
				// the state the station holds
				assertTrue(waitFor(() -> LocoChecks.last(device.frames, x -> x[0] == 0x52 && x[2] == (byte) 0x80) != null));
				Thread.sleep(300);
				TrackElement addedTurnout = layout.getRouteController().createPlatform("T2", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
				addedTurnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, station));
				addedTurnout.setAddressChain(AddressChain.of(5));
				layout.getRouteController().add(addedTurnout);
				// T2 is never given a state, so reaching DIVERGING can only come from what the
				// station reports for address 5.
				assertTrue(waitFor(() -> addedTurnout.getState() == TurnoutState.DIVERGING));
			}

			// the stand-in answers on the line the driver's first frame came on
			assertTrue(waitFor(() -> !device.frames.isEmpty()));
			// Module 0 here is the first module; 0x44 sets bit 2 of the lower nibble, which the
			// sensor on address 3 must pick up.
			device.feedback(0, 0x44); // feedback module, address 0, lower nibble: input 3
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			station.close();
		} finally {
			// Runs whatever the outcome, so network entries from one device type's run are
			// released before the next type's run.
			NetworkProvider.getInstance().closeEntries();
		}
	}

	@Test
	public void lenzDrivesAndSwitches() throws Exception {
		// Each test passes one device type to the shared scenario, so a failure is reported under
		// that type's test name.
		drivesAndSwitches(DeviceType.LENZ);
	}

	@Test
	public void lenzUsbDrivesAndSwitches() throws Exception {
		drivesAndSwitches(DeviceType.LENZ_USB);
	}

	@Test
	public void hornbyDrivesAndSwitches() throws Exception {
		drivesAndSwitches(DeviceType.HORNBY);
	}

	@Test
	public void mobasBsDrivesAndSwitches() throws Exception {
		drivesAndSwitches(DeviceType.MOBASBS);
	}

	@Test
	public void zf5DrivesAndSwitches() throws Exception {
		drivesAndSwitches(DeviceType.ZF5);
	}

	@Test
	public void rocoDrivesAndSwitches() throws Exception {
		drivesAndSwitches(DeviceType.ROCO);
	}

	@Test
	public void s88InterfaceReportsFeedback() throws Exception {
		drivesAndSwitches(DeviceType.S88_XPRESSNET_LI);
	}
}
