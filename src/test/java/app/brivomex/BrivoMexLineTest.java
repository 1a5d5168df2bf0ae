/*
 * Exercises BrivoMexTrafficController directly over three carriers: a serial port through the
 * network serial server, a TCP socket, and a socket to a line server in LBSERVER echo mode. Each
 * test opens one controller whose handleMessage records messages in events. It then sends through
 * exchange or sendAcknowledged and compares what the station recorded. Whatever a test opens is
 * kept in fields so the After method can close it. The last test checks AsciiHexMessageReader
 * alone over a pipe.
 */
package app.brivomex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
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
import stubs.devices.BrivoMexStation;
import stubs.serial.SerialServer;

/**
 * The BrivoMex slot protocol (bus echo, slot and acknowledge replies) over the serial line
 * (BRIVOMEX, through the network serial server), over TCP (BRIVOMEX_TCP) and as text lines to an
 * LbServer (BRIVOMEX_SERVER), against a stand-in command station on 127.0.0.1.
 */
public class BrivoMexLineTest {
	/**
	 * Filled on the controller's side and read by the test thread, hence a thread-safe list.
	 */
	private final List<BrivoMexMessage> events = new CopyOnWriteArrayList<>();
	private SerialServer server;
	private NetworkSerialPort port;
	private BrivoMexStation.TcpServer tcp;
	private BrivoMexStation.LineServer lines;
	private Socket socket;
	private BrivoMexTrafficController channel;

	private BrivoMexTrafficController open(StreamPair streams) throws IOException {
		return open(streams, BrivoMexEchoMode.DEFAULT);
	}

	private BrivoMexTrafficController open(StreamPair streams, BrivoMexEchoMode mode) throws IOException {
		// Errors are ignored. handleMessage is overridden to collect what the controller passes to
		// it, such as the early input report in the first test.
		channel = new BrivoMexTrafficController(streams, e -> { }, mode) {
			@Override
			protected void handleMessage(BrivoMexMessage message) {
				events.add(message);
			}
		};
		// flushInput runs before the controller is handed to the test, so reading starts from an
		// empty input.
		channel.flushInput();
		return channel;
	}

	@After
	public void close() throws IOException {
		// The controller is closed first. The serial case then closes the port, the provider's
		// entries and the server, in that order.
		if (channel != null) {
			channel.closeOnce();
		}
		if (port != null) {
			port.close();
			NetworkProvider.getInstance().closeEntries();
			server.close();
		}
		// socket is shared by the TCP and line tests, and only one of tcp and lines is ever set.
		if (tcp != null) {
			socket.close();
			tcp.close();
		}
		if (lines != null) {
			socket.close();
			lines.close();
		}
	}

	@Test
	public void serialLineReadsASlotAndPassesOnEvents() throws IOException {
		BrivoMexStation station = new BrivoMexStation();
		server = new SerialServer().addDevice("BRIVOMEX", () -> station);
		port = NetworkProvider.getInstance().openPort("@127.0.0.1:BRIVOMEX", PortType.RS232, "test", 1000);
		port.configure(BaudRate.BAUD_19200, DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS);
		port.connect();
		open(StreamPair.createForSerial(port, 64, 1024));

		BrivoMexMessage slot = channel.exchange(BrivoMexMessage.createFourByte(BrivoMexOpcode.LOCO_ADDR, 0, 3));
		assertEquals(BrivoMexOpcode.SL_RD_DATA, slot.getType());
		assertEquals(1, slot.getData(0)); // the first slot the station hands out
		assertEquals(3, slot.getWord(2, 7));
		// The station saw LOCO_ADDR with address 3. Its last byte is FF XOR BF XOR 3, so the four
		// bytes XOR to FF.
		assertArrayEquals(new byte[] { (byte) 0xBF, 0, 3, (byte) (0xFF ^ 0xBF ^ 3) }, station.frames.get(0));

		// an input report arriving before the acknowledgement reaches the event thread
		station.sendBefore(0xB2, 0x05, 0x10, 0);
		// sendAcknowledged returns the acknowledge code, 0x7F here, even though the input report
		// was sent ahead of it.
		assertEquals(0x7F, channel.sendAcknowledged(BrivoMexMessage.createSplitValue(BrivoMexOpcode.SW_ACK, 300)));
		// Allows up to 1 s for the event to arrive, yielding instead of sleeping.
		long end = System.currentTimeMillis() + 1000;
		while (events.isEmpty() && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		assertEquals(BrivoMexOpcode.INPUT_REP, events.get(0).getType());
	}

	@Test
	public void tcpLineSwitchesAnAccessory() throws IOException {
		tcp = new BrivoMexStation.TcpServer();
		socket = new Socket(InetAddress.getLoopbackAddress(), tcp.getPort());
		open(StreamPair.createForSocket(socket, 128, 1024));

		// switch 10 (wire value 9) to green with the output on
		int value = 9 | 0b1_0000_0000_0000 | 0b1000_0000_0000;
		// The value is 9 + 4096 + 2048 = 6153. Split seven bits at a time, byte 1 is 6153 & 0x7F =
		// 9 and byte 2 is 6153 >> 7 = 48, which is 0b11_0000.
		assertEquals(0x7F, channel.sendAcknowledged(BrivoMexMessage.createSplitValue(BrivoMexOpcode.SW_ACK, value)));
		byte[] frame = tcp.station.frames.get(0);
		assertEquals(0xBD, frame[0] & 0xFF);
		assertEquals(9, frame[1]);
		assertEquals(0b11_0000, frame[2]);
	}

	@Test
	public void serverLinesReadASlot() throws IOException {
		lines = new BrivoMexStation.LineServer();
		socket = new Socket(InetAddress.getLoopbackAddress(), lines.getPort());
		// The same LOCO_ADDR exchange as on the serial line, here in LBSERVER echo mode.
		open(StreamPair.createForSocket(socket, 128, 1024), BrivoMexEchoMode.LBSERVER);

		BrivoMexMessage slot = channel.exchange(BrivoMexMessage.createFourByte(BrivoMexOpcode.LOCO_ADDR, 0, 3));
		assertEquals(BrivoMexOpcode.SL_RD_DATA, slot.getType());
		assertEquals(1, slot.getData(0));
		assertArrayEquals(new byte[] { (byte) 0xBF, 0, 3, (byte) (0xFF ^ 0xBF ^ 3) }, lines.station.frames.get(0));
	}

	@Test(timeout = 10000)
	public void aServerLineWithoutAFrameDoesNotHoldTheReader() throws IOException {
		// A pipe feeds text lines to a reader thread, so the test controls exactly which lines
		// arrive and when.
		PipedOutputStream server = new PipedOutputStream();
		ThreadedStreamReader input = new ThreadedStreamReader(new PipedInputStream(server), 5, 128, "lines");
		input.start();
		AsciiHexMessageReader reader = new AsciiHexMessageReader(input);
		server.write("SENT OK\n".getBytes("US-ASCII"));
		server.flush();
		// no RECEIVE line follows: the read gives up after its timeout (it waited on for good, in
		// the channel's lock, so an exchange or close behind it never ran)
		assertNull(reader.get());
		// A complete RECEIVE line after the timeout still parses, so the reader keeps working. The
		// hex bytes 83 and 7C XOR to FF and decode as ON.
		server.write("RECEIVE 83 7C\n".getBytes("US-ASCII"));
		server.flush();
		assertEquals(BrivoMexOpcode.ON, reader.get().getType());
		input.close();
	}
}
