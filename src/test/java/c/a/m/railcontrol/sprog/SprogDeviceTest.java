package c.a.m.railcontrol.sprog;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import accessory.RailLayout;
import app.control.DeviceType;
import app.control.SerialConnection;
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
import stubs.devices.SprogAdapter;
import train.net.protocol.DccAddress;
import stubs.serial.SerialServer;

/**
 * A SPROG interface on a layout, through the network serial server on 127.0.0.1 to the SPROG
 * stand-in: it reads the version, sets the mode and powers the track, loco 3 (DCC) gets a
 * 28-step forward speed packet and turnout 5 a DCC accessory packet ("O hh hh" lines; the adapter adds the checksum).
 */
public class SprogDeviceTest {

	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	@Test
	public void drivesAndSwitches() throws Exception {
		SprogAdapter device = new SprogAdapter();
		try (SerialServer server = new SerialServer().addDevice("SPROG", () -> device)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			SerialConnection station = (SerialConnection) DeviceType.SPROG.createInterface();
			station.applySettings(SerialSettings.create("@127.0.0.1:SPROG", PortType.RS232, BaudRate.BAUD_9600,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.NONE));
			layout.getPlan().filter(Collections.singletonList(station));
			layout.connect();
			assertTrue(waitFor(station::isActive));
			assertTrue(device.lines.toString(), waitFor(() -> device.lines.contains("+"))); // track power on

			Locomotive2 loco = layout.getSensors().createSection("L1", "Loco", LocomotiveType.MISC, true, Direction.FORWARD);
			loco.setTarget(layout.getPlan().getItemOf(ControlType.VEHICLES, station));
			loco.setAssignment(Address.single(3));
			loco.setModel(DccAddress.DEFAULT_ADDRESS); // a DCC decoder, 28 speed steps
			layout.getSensors().add(loco);
			loco.setSpeed(60.0F);
			assertTrue(device.lines.toString(), waitFor(() -> device.lines.stream().anyMatch(l -> l.matches("O 03 [67]."))));

			TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, station));
			turnout.setAddressChain(AddressChain.of(5));
			layout.getRouteController().add(turnout);
			turnout.applyState(TurnoutState.DIVERGING);
			assertTrue(waitFor(() -> device.lines.stream().anyMatch(l -> l.startsWith("O 82 F"))));
			station.close();
		} finally {
			NetworkProvider.getInstance().closeEntries();
		}
	}
}
