/*
 * Exercises DinaProtocol against a simulated turntable reached through the network serial server.
 * Before each test a fresh port is opened and configured, then wrapped in a protocol whose
 * handleMessage records message codes into events; both are closed afterwards. The server and its
 * device start once per class, and all provider entries are closed before the server stops.
 * position and baud are static volatile because the device runs on the server's threads while the
 * test thread reads them. One test skips the protocol and feeds a MessageReader through a pipe.
 */
package app.dtc.turntable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.control.StreamPair;
import app.io.ThreadedStreamReader;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.StopBits;
import nl.gallafen.communication.serial.network.NetworkProvider;
import nl.gallafen.communication.serial.network.NetworkSerialPort;
import stubs.serial.SerialDevice;
import stubs.serial.SerialServer;

/**
 * The turntable interface's request/reply protocol, on the driver's line settings (19200 baud,
 * RTS/CTS), against a stand-in turntable behind the network serial server on 127.0.0.1.
 */
public class DinaProtocolTest {
	/** Position the stand-in turntable was last turned to; 0 before any TURN. */
	private static volatile int position;
	/**
	 * Baud rate the device received in configured; checked against 19200.
	 */
	private static volatile int baud;
	private static SerialServer server;
	private final List<Integer> events = new CopyOnWriteArrayList<>();
	private NetworkSerialPort port;
	private DinaProtocol protocol;

	/**
	 * Stand-in turntable: frames start with bit 7 set; a TURN (dir, position, 0) first reports a
	 * CHANGE event for the new position and then acknowledges; STOP is never answered.
	 */
	private static final class Turntable implements SerialDevice {
		/**
		 * Bytes received but not yet forming a whole frame, since one received call may carry part
		 * of a frame or several frames.
		 */
		private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

		@Override
		public void configured(int baudRate, int dataBits, int stopBits, int parity, int flowControl) {
			baud = baudRate;
		}

		@Override
		public void received(byte[] data, Line line) throws IOException {
			pending.write(data);
			byte[] buf = pending.toByteArray();
			// Loops while a whole frame is buffered: 4 fixed bytes plus the length at index 2.
			// With a length byte of 2 a frame needs 6 bytes, so 5 buffered bytes wait for the next
			// call.
			while (buf.length >= 4 && buf.length >= 4 + buf[2]) {
				int len = 4 + buf[2];
				int code = buf[1];
				if (code == MessageType.TURN.getValue()) {
					// The CHANGE is sent before the acknowledgement, so the protocol has to tell
					// an unsolicited event apart from the reply.
					position = buf[4];
					line.send(DtcMessage.create(0xC1, MessageType.CHANGE, 2, position).toByteArray());
					line.send(DtcMessage.create(0xC1, MessageType.TURN).toByteArray());
				}
				// Drops the handled frame and keeps the rest, which may already be the start of
				// the next one.
				pending.reset();
				pending.write(buf, len, buf.length - len);
				buf = pending.toByteArray();
			}
		}
	}

	@BeforeClass
	public static void startServer() throws IOException {
		// Registered as "DTC", the name the port in open() addresses after the host.
		server = new SerialServer().addDevice("DTC", Turntable::new);
	}

	@AfterClass
	public static void stopServer() throws IOException {
		NetworkProvider.getInstance().closeEntries();
		server.close();
	}

	@Before
	public void open() throws IOException {
		port = NetworkProvider.getInstance().openPort("@127.0.0.1:DTC", PortType.RS232, "test", 1000);
		port.configure(BaudRate.BAUD_19200, DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS);
		port.connect();
		// handleMessage is overridden so unsolicited messages end up in events; the lambda passed
		// in does nothing.
		protocol = new DinaProtocol(StreamPair.createForSerial(port, 64, 1024), e -> { }) {
			@Override
			protected void handleMessage(DtcMessage message) {
				events.add(message.getCode());
			}
		};
		// Discards input left over before the test starts.
		protocol.flushInput();
	}

	@After
	public void close() throws IOException {
		protocol.closeOnce();
		port.close();
	}

	@Test
	public void turnsToATrack() throws InterruptedException {
		// The reply must carry the TURN code, even though the CHANGE frame arrived first.
		DtcMessage reply = protocol.request(DtcMessage.create(0xC1, MessageType.TURN, 2, 13, 0));
		assertNotNull(reply);
		assertEquals(MessageType.TURN.getValue(), reply.getCode());
		assertEquals(13, position);
		assertEquals(19200, baud);
		// the CHANGE that came before the acknowledgement goes to the event thread
		for (int i = 0; i < 200 && events.isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertEquals(MessageType.CHANGE.getValue(), (int) events.get(0));
	}

	/**
	 * The timeout ends the test if the reader blocks instead of giving up on the oversized length.
	 */
	@Test(timeout = 10000)
	public void aLengthBeyondTheBufferDropsTheMessage() throws IOException {
		PipedOutputStream line = new PipedOutputStream();
		ThreadedStreamReader input = new ThreadedStreamReader(new PipedInputStream(line), 16, 512, "dtc");
		input.start();
		MessageReader reader = new MessageReader(input);
		// A header whose length byte is 200, with no data behind it, is followed directly by a
		// valid CHANGE frame. The first get must return null and the next one the CHANGE, so the
		// reader recovers at the following frame.
		line.write(new byte[] { (byte) 0xC1, 0x05, (byte) 200 });
		line.write(DtcMessage.create(0xC1, MessageType.CHANGE, 2, 7).toByteArray());
		line.flush();
		assertNull(reader.get());
		assertEquals(MessageType.CHANGE.getValue(), reader.get().getCode());
		input.close();
	}

	@Test
	public void unansweredRequestGivesUp() {
		// The device never answers STOP, so request gives back null.
		assertNull(protocol.request(DtcMessage.create(0xC1, MessageType.STOP, 2)));
	}
}
