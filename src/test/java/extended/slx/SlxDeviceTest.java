/*
 * Runs one scenario against three extended Selectrix interfaces, each over a `SerialServer` routed
 * to an `SlxInterface` that holds one register array per bus. `device.get(bus, channel)` reads
 * what the driver wrote and `device.set` changes a channel as if the bus had. Sensor and loco are
 * bound before `connect`, and the scenario waits for both activity and the start-up code. ZS2
 * differs in three ways: it has a third bus, it uses a DCC loco in a slot table on bus 2, and it
 * uses other speed and direction bits. All the other checks are shared.
 */
package extended.slx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import accessory.RailLayout;
import app.control.LocoChecks;
import app.control.SerialConnection;
import app.control.DeviceType;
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
import stubs.devices.SlxInterface;
import train.net.protocol.DccAddress;
import stubs.serial.SerialServer;
import train.net.protocol.SelectrixAddress;

/**
 * The extended SLX interfaces (ZS1, RSLX, ZS2) on a layout, through the network serial server on
 * 127.0.0.1 to the Selectrix stand-in (ZS2: three buses): loco 3's channel gets its speed byte
 * (ZS2: a DCC loco gets slot 0 of the slot table), turnout 5 sets bit 4 of channel 1, and a bit
 * set on the bus, reported by the interface's automatic feedback, turns its feedback on.
 */
public class SlxDeviceTest {

	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/**
	 * A fresh interface, device, server and layout are built per call, so the three tests share no
	 * state.
	 */
	private static void drivesSwitchesAndReportsFeedback(DeviceType type) throws Exception {
		SerialConnection sx = (SerialConnection) type.createInterface();
		// ZS2 needs three buses because its slot table sits on bus 2; the others read and write
		// only bus 0.
		SlxInterface device = new SlxInterface(type == DeviceType.ZS2 ? 3 : 2);
		try (SerialServer server = new SerialServer().addDevice("SLX", () -> device)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			sx.applySettings(SerialSettings.create("@127.0.0.1:SLX", PortType.RS232, BaudRate.BAUD_19200,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS));
			layout.getPlan().filter(Collections.singletonList(sx));
			// channel 10, bit 2: the high byte of feedback module 5
			RollingStock sensor = layout.getTurntable().createAccessory("F75", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, sx));
			sensor.setAssignment(Address.single(75));
			assertTrue(layout.getTurntable().canAdd(sensor));
			boolean zs2 = type == DeviceType.ZS2;
			// ZS2 drives a DCC loco through slot 0 of bus 2
			Locomotive2 loco = LocoChecks.addLoco(layout, sx, zs2 ? DccAddress.SHORT_ADDRESS : SelectrixAddress.PLAIN);
			layout.connect();
			assertTrue(waitFor(sx::isActive));
			// Activity alone is not enough; the code 100 shows the start-up sequence has finished
			// before channels are read.
			assertTrue(waitFor(() -> sx.getSettings().getCode() == 100)); // its start-up has run

			// loco 3's channel (bits 0-4 the speed, bit 5 backward, bit 7 F1) or the slot's speed
			// byte (bit 7 backward; DCC: 0 stop, 1 emergency stop, then step + 1) and F1-F8 byte
			int bus = zs2 ? 2 : 0;
			// For ZS2, 0x05 gives step 4 and 0 or 1 clamp to stop, while the other interfaces use
			// the low five bits as the step. Forward means bit 7 clear on ZS2 and bit 5 clear
			// elsewhere. F1 is bit 0 of channel 4 on bus 2 for ZS2 and bit 7 of channel 3 on bus 0
			// elsewhere.
			LocoChecks.check(loco, () -> zs2 ? Math.max(0, (device.get(bus, 3) & 0x7F) - 1) : device.get(bus, 3) & 31,
					() -> (device.get(bus, 3) & (zs2 ? 0x80 : 0x20)) == 0,
					() -> (zs2 ? device.get(2, 4) & 1 : device.get(0, 3) & 0x80) != 0);
			if (zs2) {
				// The shift drops the two low flag bits, so a stored 12 to 15 all read as address
				// 3.
				assertEquals(3, device.get(2, 2) >> 2); // the slot's DCC address
			}

			TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, sx));
			turnout.setAddressChain(AddressChain.of(5));
			layout.getRouteController().add(turnout);
			turnout.applyState(TurnoutState.DIVERGING);
			// Waits for any write first, then requires exactly 0x10, so no other bit of channel 1
			// may be set.
			assertTrue(waitFor(() -> device.get(0, 1) != 0));
			assertEquals(0x10, device.get(0, 1));

			// 0x04 is bit 2 of channel 10; the interface's automatic feedback must pick this
			// change up and report it.
			device.set(0, 10, 0x04);
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			sx.close();
		} finally {
			NetworkProvider.getInstance().closeEntries();
		}
	}

	@Test
	public void zs1DrivesSwitchesAndReportsFeedback() throws Exception {
		// Each interface has its own test method, so a failure names the interface type.
		drivesSwitchesAndReportsFeedback(DeviceType.ZS1);
	}

	@Test
	public void rslxDrivesSwitchesAndReportsFeedback() throws Exception {
		drivesSwitchesAndReportsFeedback(DeviceType.RSLX);
	}

	@Test
	public void zs2DrivesSwitchesAndReportsFeedback() throws Exception {
		drivesSwitchesAndReportsFeedback(DeviceType.ZS2);
	}
}
