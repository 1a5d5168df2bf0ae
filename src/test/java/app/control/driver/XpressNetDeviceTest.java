/*
 * Tests XpressNetDevice on its own, without a layout. open connects a socket to the LAN stub and
 * wraps it in a channel whose message handler ignores everything. sendAndCheck is then checked for
 * the exact frame it writes and for its result when the stub answers with an error.
 */
package app.control.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

import app.control.StreamPair;
import stubs.devices.XpressNetLan;

/**
 * The prefixed XpressNet channel of the LAN/USB interfaces (LENZ_IP, LENZ_USB) against the
 * interface stand-in on loopback.
 */
public class XpressNetDeviceTest {

	private static XpressNetDevice open(XpressNetLan lan) throws Exception {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), lan.getPort());
		// The stream pair is created with sizes 64 and 256. Because incoming messages are dropped,
		// each test observes only what sendAndCheck returns and what the stub records.
		XpressNetDevice channel = new XpressNetDevice(StreamPair.createForSocket(socket, 64, 256), e -> { }) {
			@Override
			protected void handleMessage(XpressNetMessage message) {
			}
		};
		// Flushing first drops anything already waiting on the socket, so it is not taken as the
		// answer to the first command.
		channel.flushInput();
		return channel;
	}

	@Test
	public void speedFrameGoesOutWithPrefixAndChecksumAndIsAccepted() throws Exception {
		try (XpressNetLan lan = new XpressNetLan()) {
			XpressNetDevice channel = open(lan);
			// locomotive 3, 128 steps, forward speed step 10
			assertTrue(channel.sendAndCheck(Opcode.SET_LOCOMOTIVE, 0x13, 0x00, 0x03, 0x8A));
			// The frame must start with FF FE, then carry the five command bytes, then end with
			// the XOR of those five bytes only; the prefix is left out of the checksum.
			byte[] expected = { (byte) 0xFF, (byte) 0xFE, (byte) 0xE4, 0x13, 0x00, 0x03, (byte) 0x8A,
					(byte) (0xE4 ^ 0x13 ^ 0x00 ^ 0x03 ^ 0x8A) };
			assertArrayEquals(expected, lan.nextFrame(2000));
			channel.closeOnce();
		}
	}

	@Test
	public void errorResultFailsTheCommand() throws Exception {
		try (XpressNetLan lan = new XpressNetLan()) {
			lan.answerWith(0x01, 0x02); // error between interface and command station
			XpressNetDevice channel = open(lan);
			assertFalse(channel.sendAndCheck(Opcode.SET_ACCESSORY, 0x01, 0x80));
			channel.closeOnce();
		}
	}
}
