package app.accessory.feedback;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import accessory.RailLayout;
import app.control.DeviceType;
import app.control.SerialConnection;
import app.queue.TaskQueueGroup;
import app.railway.control.Address;
import app.railway.control.AddressChain;
import app.railway.control.ControlType;
import app.railway.control.FeedbackType;
import app.railway.control.RollingStock;
import app.railway.control.TrackElement;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import app.util.Sleeper;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;
import nl.gallafen.communication.serial.network.NetworkProvider;
import stubs.devices.DinamoChain;
import stubs.serial.SerialServer;

/**
 * An OC32 interface on a layout, through the network serial server on 127.0.0.1 to the module
 * chain stand-in (one module): the module is found by polling and asked for its data (0x70
 * requests), turnout 5 switched to diverging leaves as a pulse-high module frame for module 0,
 * output 5, and the module's input event for pin 2 turns feedback 3 on.
 */
public class Oc32DeviceTest {

	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	@Test
	public void switchesATurnout() throws Exception {
		DinamoChain chain = new DinamoChain(1);
		try (SerialServer server = new SerialServer().addDevice("OC32", () -> chain)) {
			RailLayout layout = RailLayout.createEmpty();
			layout.pause(); // starts the stores' listeners
			SerialConnection oc32 = (SerialConnection) DeviceType.OC32.createInterface();
			oc32.applySettings(SerialSettings.create("@127.0.0.1:OC32", PortType.RS232, BaudRate.BAUD_38400,
					DataBits.DATA_8, StopBits.ONE_BIT, Parity.ODD, FlowControl.NONE));
			layout.getPlan().filter(Collections.singletonList(oc32));
			RollingStock sensor = layout.getTurntable().createAccessory("F3", "", FeedbackType.OCCUPANCY);
			sensor.setTarget(layout.getPlan().getItemOf(ControlType.FEEDBACKS, oc32));
			sensor.setAssignment(Address.single(3));
			assertTrue(layout.getTurntable().canAdd(sensor));
			layout.connect();
			assertTrue(waitFor(oc32::isActive));
			assertTrue(waitFor(() -> chain.frames.stream().anyMatch(f -> f.length > 3 && (f[2] & 0x7F) == 0x70)));

			TrackElement turnout = layout.getRouteController().createPlatform("T1", "Turnout", TurnoutState.STRAIGHT, TurnoutType.LEFT);
			turnout.setTarget(layout.getPlan().getItemOf(ControlType.ACCESSORIES, oc32));
			turnout.setAddressChain(AddressChain.of(5));
			layout.getRouteController().add(turnout);
			turnout.applyState(TurnoutState.DIVERGING);
			// module 0: a module frame with command pulse high for output 5 (address 5 = output 4, +1 for red)
			assertTrue(waitFor(() -> chain.frames.stream().anyMatch(f -> (f[0] & 0x3C) == 0 && (f[1] & 0xF0) == 0xE0
					&& f.length > 5 && (f[3] & 0x7F) == OutputFunction.PULSE_HIGH.getCode() && (f[4] & 0x7F) == 5)));

			chain.event(0, 0x00, 0x01, 2, 1); // operational event: aspect of pin 2 is 1 -> feedback 0 * 128 + 2 + 1
			assertTrue(waitFor(() -> sensor.getState().isOn()));
			oc32.close();
		} finally {
			NetworkProvider.getInstance().closeEntries();
		}
	}

	/**
	 * An OC32 task whose sleep is interrupted keeps its queue thread's interrupt flag set (Sleeper
	 * sets it again); once the queue is empty, the next task posted to it still runs.
	 */
	@Test(timeout = 20000)
	public void aQueueRunsTheNextTaskAfterOneLeftItsThreadInterrupted() throws Exception {
		TaskQueueGroup queues = new TaskQueueGroup("OM32 Task Queue", 1);
		try {
			CountDownLatch first = new CountDownLatch(1);
			queues.post(0, () -> {
				Thread.currentThread().interrupt();
				Sleeper.sleepMillis(10);
				first.countDown();
			});
			assertTrue(first.await(5, TimeUnit.SECONDS));
			Thread.sleep(200); // the queue is empty again and waits for work
			CountDownLatch second = new CountDownLatch(1);
			Thread poster = new Thread(() -> queues.post(0, second::countDown));
			poster.setDaemon(true);
			poster.start();
			assertTrue(second.await(5, TimeUnit.SECONDS));
		} finally {
			queues.shutdown();
		}
	}
}
