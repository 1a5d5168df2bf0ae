package app.control.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import accessory.RailLayout;
import app.railway.control.Address;
import app.railway.control.AddressChain;
import app.railway.control.ControlType;
import app.railway.control.Direction;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveType;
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

/**
 * The serial XpressNet interfaces (LENZ LI100/LI101, HORNBY) on a layout, through the network serial server
 * on 127.0.0.1 to the XpressNet stand-in: loco 3 gets a speed frame, turnout 5 an accessory frame.
 */
public class LenzDeviceTest {

	private static void drivesAndSwitches(XpressNetBase station) throws Exception {
		XpressNetLi device = new XpressNetLi();
		try (SerialServer server = new SerialServer().addDevice("LI", () -> device)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			station.applySettings(SerialSettings.create("@127.0.0.1:LI", PortType.RS232, BaudRate.BAUD_9600,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS));
			layout.getPlan().filter(Collections.singletonList(station));
			layout.connect();
			for (int i = 0; i < 60 && !station.isActive(); i++) {
				Thread.sleep(50);
			}
			assertTrue(station.isActive());

			Locomotive2 loco = layout.getSensors().createSection("L1", "Loco", LocomotiveType.MISC, true, Direction.FORWARD);
			loco.setTarget(layout.getPlan().getItemOf(ControlType.VEHICLES, station));
			loco.setAssignment(Address.single(3));
			layout.getSensors().add(loco);
			loco.setSpeed(60.0F);
			byte[] lok = device.await(0xE4);
			assertNotNull(lok);
			assertEquals(0, lok[2]); // address high byte
			assertEquals(3, lok[3]); // address low byte
			assertTrue((lok[4] & 0x7f) > 0); // speed
			assertEquals(lok[0] ^ lok[1] ^ lok[2] ^ lok[3] ^ lok[4], lok[5]); // checksum

			TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, station));
			turnout.setAddressChain(AddressChain.of(5));
			layout.getRouteController().add(turnout);
			turnout.applyState(TurnoutState.DIVERGING);
			byte[] trnt = device.await(0x52);
			assertNotNull(trnt);
			assertEquals(1, trnt[1]); // turnout 5: group 1, first pair
			assertEquals(0, (trnt[2] >> 1) & 3);
			station.close();
		} finally {
			NetworkProvider.getInstance().closeEntries();
		}
	}

	@Test
	public void lenzDrivesAndSwitches() throws Exception {
		drivesAndSwitches(new LenzDevice());
	}

	@Test
	public void hornbyDrivesAndSwitches() throws Exception {
		drivesAndSwitches(new HornbyDevice());
	}
}
