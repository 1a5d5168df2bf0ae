/*
 * Drives RequestSender directly over a UDP socket on loopback: a SET_ASPECT command that a
 * LoDiDevice acknowledges while also sending an event, which reaches the overridden handleMessage,
 * and a command that a bare socket answers only with BUSY, which trySendCommand gives up on by
 * returning false. Both streams wrap one local socket, so requests leave from the port the replies
 * return to. flushInput runs before the first command in both tests.
 */
package app.accessory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import app.control.StreamPair;
import app.io.DatagramOutputStream;
import app.io.FilteredDatagramInputStream;
import stubs.devices.LoDiDevice;

/**
 * LoDi (LODI_SC, LODI_S88, LODI_RE share the UDP request layer): a Shift-Commander aspect command
 * goes out as one datagram and is acknowledged; an event the device sends meanwhile reaches the
 * driver; a request the device keeps answering BUSY ends without an answer at the total deadline
 * (four retry intervals). The streams are built as DatagramConnection builds them, towards a
 * stand-in on 127.0.0.1.
 */
public class LoDiRequestTest {

	@Test
	public void aspectCommandIsAcknowledgedAndEventsPassOn() throws Exception {
		try (LoDiDevice device = new LoDiDevice();
				DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			InetAddress host = InetAddress.getLoopbackAddress();
			// Output goes to the device's port; input on the same socket is framed into packets by
			// PacketEncoder.
			StreamPair streams = StreamPair.create(new DatagramOutputStream(socket, host, device.getPort(), 1024),
					new FilteredDatagramInputStream(socket, host, 1024, 1024, new PacketEncoder()));
			// Capacity 4; ArrayBlockingQueue.add throws if more events arrive than that.
			BlockingQueue<Packet> events = new ArrayBlockingQueue<>(4);
			RequestSender sender = new RequestSender(streams, e -> { }, 250) {
				@Override
				protected void handleMessage(Packet event) {
					events.add(event);
				}
			};
			// Discards any input already waiting, so the first reply read belongs to this command.
			sender.flushInput();
			// The device is set up to send an event with accessory 5 in byte 1 as part of the
			// SET_ASPECT exchange.
			device.eventBefore(Command.SET_ASPECT.getValue(), 1, 5, 2);
			// accessory 5 of bus 1 to aspect 2
			assertTrue(sender.trySendCommand(Command.SET_ASPECT, 1, 5, 2));
			byte[] request = device.requests.get(0);
			// Byte 2 is copied from the request itself because the sender picks the sequence; the
			// rest must match exactly: 0x20, the 0x6C command, bus 1, accessory 5, aspect 2.
			assertArrayEquals(new byte[] { 0x20, 0x6C, request[2], 1, 5, 2 }, request);
			// poll returns null after 2 seconds, and the next line then fails with a
			// NullPointerException.
			Packet event = events.poll(2, TimeUnit.SECONDS);
			assertEquals(MessageType.EVT, event.getType());
			assertEquals(5, event.getByte(1));
			sender.closeOnce();
		}
	}

	/**
	 * The timeout turns a retry loop that never reaches its deadline into a failure.
	 */
	@Test(timeout = 10000)
	public void requestAnsweredBusyEndsAtTheTotalDeadline() throws Exception {
		try (DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			InetAddress host = InetAddress.getLoopbackAddress();
			// Answers every datagram with 0x23 plus the command and sequence bytes of that
			// request, and ends when the socket is closed and receive throws.
			Thread busy = new Thread(() -> {
				byte[] buf = new byte[64];
				try {
					for (;;) {
						DatagramPacket in = new DatagramPacket(buf, buf.length);
						device.receive(in);
						// BUSY (0x23) for the same command and sequence
						byte[] answer = { 0x23, buf[1], buf[2] };
						device.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
					}
				} catch (Exception e) {
					// socket closed
				}
			});
			// A daemon thread cannot keep the JVM running after the tests end.
			busy.setDaemon(true);
			busy.start();
			StreamPair streams = StreamPair.create(new DatagramOutputStream(socket, host, device.getLocalPort(), 1024),
					new FilteredDatagramInputStream(socket, host, 1024, 1024, new PacketEncoder()));
			RequestSender sender = new RequestSender(streams, e -> { }, 250) {
				@Override
				protected void handleMessage(Packet event) {
				}
			};
			sender.flushInput();
			// Every reply is BUSY, so the command is never acknowledged and trySendCommand returns
			// false at its deadline.
			assertFalse(sender.trySendCommand(Command.SET_ASPECT, 1, 5, 2));
			sender.closeOnce();
		}
	}
}
