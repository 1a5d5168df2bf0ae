package galvenor.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import app.control.StreamPair;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.StopBits;
import nl.gallafen.communication.serial.network.NetworkProvider;
import nl.gallafen.communication.serial.network.NetworkSerialPort;
import stubs.devices.GalvenorStation;
import stubs.serial.SerialServer;

/**
 * GALVENOR: drive and turnout commands leave as XOR-checked frames over the serial line (network
 * serial server on 127.0.0.1), and a feedback report of the station reaches the driver.
 */
public class GalvenorRequesterTest {

	@Test
	public void commandsAreFramedAndFeedbackArrives() throws Exception {
		GalvenorStation station = new GalvenorStation();
		SerialServer server = new SerialServer().addDevice("GALVENOR", () -> station);
		NetworkSerialPort port = NetworkProvider.getInstance().openPort("@127.0.0.1:GALVENOR", PortType.RS232, "test", 1000);
		BlockingQueue<Message> events = new ArrayBlockingQueue<>(4);
		Requester requester = null;
		try {
			port.configure(BaudRate.BAUD_57600, DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS);
			port.connect();
			requester = new Requester(StreamPair.createForSerial(port, 64, 1024), e -> { }) {
				@Override
				protected void handleMessage(Message message) {
					events.add(message);
				}
			};
			requester.flushInput();
			// locomotive 3, speed byte 0x0A (as CommandStation sends DRIVE), then turnout 10 green
			requester.logRequest(Message.create(MessageType.DRIVE, 0, 3, 0x0A));
			requester.logRequest(Message.create(MessageType.TURNOUT_CONTROL, 0, 0x29));
			long end = System.currentTimeMillis() + 2000;
			while (station.frames.size() < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			assertTrue(station.badFrames.isEmpty());
			assertArrayEquals(new byte[] { 0x61, 0x61 ^ 3 ^ 0x0A, 0, 3, 0x0A }, station.frames.get(0));
			assertArrayEquals(new byte[] { 0x4A, 0x4A ^ 0x29, 0, 0x29 }, station.frames.get(1));

			// feedback module 1 reports contacts 0x05
			station.report(MessageType.FEEDBACK_DATA.getCode(), 1, 0x05);
			Message event = events.poll(2, TimeUnit.SECONDS);
			assertEquals(MessageType.FEEDBACK_DATA, event.getType());
			assertEquals(0x05, event.getByte(1));
		} finally {
			if (requester != null) {
				requester.closeOnce();
			}
			port.close();
			NetworkProvider.getInstance().closeEntries();
			server.close();
		}
	}
}
