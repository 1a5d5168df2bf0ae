/*
 * Starts each receiver on a loopback port and plays a client against it, while a MessageRouter
 * stub collects whatever the receiver routes into a queue. The TCP variants share relaysBothWays,
 * which takes the framing as a function: CalneVanNode::frame for escaped frames, plain for a
 * length prefix. That way one client-to-router and router-to-client exchange covers both wire
 * formats. The UDP tests build their own datagram headers and read the session number from the
 * first answer. A test fails once a poll waits 3 seconds without a result.
 */
package app.calnevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import net.ixsavo.messaging.Dispatchable;
import org.junit.Test;

import accessory.RailLayout;
import net.ixsavo.messaging.MessageRouter;
import stubs.devices.CalneVanNode;

/**
 * The CalneVan receivers (servers that let other programs onto the bus; -Dcalnevan.receiver.type
 * picks one, escaped frames over TCP by default, "tcp" plain length-prefixed messages, "udp"
 * sessions of numbered datagrams): a client on 127.0.0.1 sends a drive command, which reaches the
 * router with its sequence; a bus message broadcast to the receiver reaches the client with
 * sequence 0. Over UDP a session opens with SYS_GET_MAGIC and datagrams are routed in order; a
 * client that sends SYS_GET_MAGIC again from the same address and port opens a new session.
 */
public class CalneVanReceiverTest {
	/**
	 * ArrayBlockingQueue.add throws when full, so more than 4 routed messages before they are
	 * polled fails the receiver's thread rather than blocking it.
	 */
	private final BlockingQueue<Message> routed = new ArrayBlockingQueue<>(4);
	/**
	 * The peer is ignored here. The UDP test uses its own router to keep the peer it must answer.
	 */
	private final MessageRouter<Message> router = (peer, message) -> routed.add(message);

	/**
	 * Binding port 0 lets the OS choose a free port. The socket is closed at once so the receiver
	 * can bind that number.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return free.getLocalPort();
		}
	}

	/**
	 * Output is one length byte followed by the message: the 12-byte drive becomes 13 bytes
	 * starting with 12. The length goes through a byte cast, so it only holds for messages under
	 * 256 bytes.
	 */
	private static byte[] plain(byte[] message) {
		byte[] out = Arrays.copyOf(new byte[] { (byte) message.length }, message.length + 1);
		System.arraycopy(message, 0, out, 1, message.length);
		return out;
	}

	/**
	 * The receiver is started before the client connects, and it is closed in finally even when an
	 * assertion fails.
	 */
	private void relaysBothWays(MessageListener receiver, int port, UnaryOperator<byte[]> framing) throws Exception {
		receiver.start();
		try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// root node, sequence 5, CS_DRIVE for loco 3: speed step 10 forward (0x8A); 0xFE is escaped in frames
			byte[] drive = { 0, 5, (byte) CalneVanNode.CS_DRIVE, 3, 0, 0, 1, (byte) 0x8A, (byte) 0xFE, 0, 0, 0 };
			client.getOutputStream().write(framing.apply(drive));
			client.getOutputStream().flush();
			Message in = routed.poll(3, TimeUnit.SECONDS);
			assertNotNull(in);
			assertEquals(MessageType.CS_DRIVE, in.getType());
			assertEquals(5, in.getSequence());
			assertEquals(3, in.getVidAt(0));
			// Data byte 5 is the byte after 0x8A. Getting 0xFE back shows the receiver undid the
			// escaping (or, for plain, passed the byte through).
			assertEquals(0xFE, in.getByteAt(5));

			byte[] ack = { 0, 9, (byte) CalneVanNode.CS_DRIVE_ACK, 3, 0, 1 };
			// The ack is broadcast with sequence 9, yet the client must see sequence 0 in byte 1.
			// The expected bytes are framed the same way as the request.
			receiver.broadcast(Message.fromBytes(ack, 0, ack.length));
			byte[] expected = framing.apply(new byte[] { 0, 0, (byte) CalneVanNode.CS_DRIVE_ACK, 3, 0, 1 });
			client.setSoTimeout(3000);
			InputStream from = client.getInputStream();
			byte[] got = new byte[expected.length];
			// read may return fewer bytes than asked, so the loop keeps reading until the full
			// expected length has arrived.
			for (int n = 0; n < got.length;) {
				n += from.read(got, n, got.length - n);
			}
			// The message shows the received bytes if they differ.
			assertArrayEquals(Arrays.toString(got), expected, got);
		} finally {
			receiver.close();
		}
	}

	@Test
	public void defaultReceiverRelaysEscapedFrames() throws Exception {
		int port = freePort();
		// ReceiverFactory.create picks the receiver from calnevan.receiver.type. This test sets no
		// such property, so it gets the escaped-frame receiver.
		relaysBothWays(ReceiverFactory.create(RailLayout.createEmpty(), port, router), port, CalneVanNode::frame);
	}

	/** A datagram of the UDP receiver: session, sequence (both 16 bit, low byte first), length, message. */
	private static DatagramPacket datagram(int session, int sequence, byte[] message, int port) {
		// A 5-byte header comes before the message: session 0x0102 with sequence 3 and a 3-byte
		// message gives 02 01 03 00 03, then the message.
		byte[] data = Arrays.copyOf(new byte[] { (byte) session, (byte) (session >> 8), (byte) sequence, (byte) (sequence >> 8),
				(byte) message.length }, 5 + message.length);
		System.arraycopy(message, 0, data, 5, message.length);
		return new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port);
	}

	@Test
	public void udpReceiverOpensASessionAndRelaysInOrder() throws Exception {
		int port;
		try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		// Holds the peer each message came from, so the test can answer over the session the
		// receiver opened.
		BlockingQueue<Dispatchable<Message>> peers = new ArrayBlockingQueue<>(4);
		CalnevanConnection receiver = new CalnevanConnection(RailLayout.createEmpty(), port, (peer, message) -> {
			peers.add(peer);
			routed.add(message);
		});
		receiver.start();
		try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			client.setSoTimeout(3000);
			// session 0, sequence 0: only a single SYS_GET_MAGIC opens a session
			client.send(datagram(0, 0, new byte[] { 0, 0, (byte) MessageType.SYS_GET_MAGIC.getCode() }, port));
			assertEquals(MessageType.SYS_GET_MAGIC, routed.poll(3, TimeUnit.SECONDS).getType());
			byte[] magic = { 0, 0, (byte) MessageType.SYS_MAGIC.getCode(), (byte) 0xFE, (byte) 0xAF };
			// The answer goes through the peer, which puts the new session number into the
			// datagram header.
			peers.poll().send(Message.fromBytes(magic, 0, magic.length));
			DatagramPacket answer = new DatagramPacket(new byte[64], 64);
			client.receive(answer);
			// The session is read low byte first, as datagram() writes it. It must be nonzero,
			// since 0 marks "no session yet".
			int session = answer.getData()[0] & 0xFF | (answer.getData()[1] & 0xFF) << 8;
			assertTrue(session > 0);
			// Index 7 is the type: 5 header bytes, then node at 5, sequence at 6, type at 7.
			assertEquals(MessageType.SYS_MAGIC.getCode(), answer.getData()[7] & 0xFF);

			// sequence 2 waits for sequence 1
			client.send(datagram(session, 2, new byte[] { 0, 2, (byte) CalneVanNode.CS_DRIVE_ACK, 3, 0, 1 }, port));
			client.send(datagram(session, 1, new byte[] { 0, 1, (byte) CalneVanNode.CS_DRIVE, 3, 0, 0, 1, (byte) 0x8A, 0, 0, 0, 0 }, port));
			assertEquals(MessageType.CS_DRIVE, routed.poll(3, TimeUnit.SECONDS).getType());
			assertEquals(MessageType.CS_DRIVE_ACK, routed.poll(3, TimeUnit.SECONDS).getType());
		} finally {
			receiver.close();
		}
	}

	@Test
	public void udpClientRestartedOnTheSamePortOpensANewSession() throws Exception {
		int port;
		try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		CalnevanConnection receiver = new CalnevanConnection(RailLayout.createEmpty(), port, router);
		receiver.start();
		try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			byte[] getMagic = { 0, 0, (byte) MessageType.SYS_GET_MAGIC.getCode() };
			client.send(datagram(0, 0, getMagic, port));
			assertEquals(MessageType.SYS_GET_MAGIC, routed.poll(3, TimeUnit.SECONDS).getType());
			// the restarted client asks again from the same address and port
			client.send(datagram(0, 0, getMagic, port));
			Message again = routed.poll(3, TimeUnit.SECONDS);
			assertNotNull(again);
			assertEquals(MessageType.SYS_GET_MAGIC, again.getType());
		} finally {
			receiver.close();
		}
	}

	@Test
	public void plainServerRelaysLengthPrefixedMessages() throws Exception {
		int port = freePort();
		// Same exchange as the default receiver, but with one length byte in front of each message
		// and no escaping.
		relaysBothWays(new CalneVanPlainServer(RailLayout.createEmpty(), port, router), port, CalneVanReceiverTest::plain);
	}
}
