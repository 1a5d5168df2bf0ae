/*
 * Checks that discovery keeps a peer only when its major and minor version match those of the peer
 * asking. A responder socket on loopback, on a port the system picks, answers a single probe on a
 * background thread, and discover is pointed at that port. The discovery.address property is set
 * before each test and cleared after it, so it does not carry over into other tests.
 */
package app.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.io.BinaryReader;
import app.project.Version;
import app.util.Platform;
import app.util.PlatformInfo;

/**
 * Discovery against a responder on 127.0.0.1; the setting discovery.address keeps every probe on
 * loopback.
 */
public class DiscoveredPeerTest {

	private DatagramSocket responder;

	@Before
	public void loopbackOnly() throws Exception {
		System.setProperty("discovery.address", "127.0.0.1");
		// Port 0 lets the system choose a free port; the tests hand getLocalPort to discover.
		responder = new DatagramSocket(0, InetAddress.getLoopbackAddress());
	}

	@After
	public void close() {
		responder.close();
		System.clearProperty("discovery.address");
	}

	private static PeerInfo peer(String name, Version version) {
		// Only the name and version differ between the peers built here.
		return new PeerInfo(name, "app", version, 0L, Platform.current(), PlatformInfo.getCurrent());
	}

	/** Answers one probe with the given info, as the layout server's info thread does. */
	private Thread answerOnce(final PeerInfo answer) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					byte[] data = new byte[1024];
					DatagramPacket in = new DatagramPacket(data, data.length);
					responder.receive(in);
					// The probe is parsed only up to the received length, and its entry is read
					// but not checked.
					new BinaryReader(new ByteArrayInputStream(data, 0, in.getLength())).readEntry();
					DatagramPacket out = DiscoveredPeer.buildProbePacket(answer);
					// The reply goes back to the address the probe came from.
					out.setSocketAddress(in.getSocketAddress());
					responder.send(out);
				} catch (Exception e) {
					// the socket is closed when the test ends
				}
			}
		});
		t.start();
		return t;
	}

	@Test
	public void findsAServerOfTheSameMajorAndMinorVersion() throws Exception {
		answerOnce(peer("server", Version.of(2, 3, 9)));
		List<DiscoveredPeer> found = DiscoveredPeer.discover(peer("client", Version.of(2, 3, 1)),
				responder.getLocalPort(), 1000, 1);
		assertEquals(1, found.size());
		// toString gives the peer's name and host joined by @, here the server's name and the
		// loopback address.
		assertEquals("server@127.0.0.1", found.get(0).toString());
	}

	@Test
	public void refusesAServerOfAnotherVersion() throws Exception {
		answerOnce(peer("server", Version.of(3, 0, 0)));
		List<DiscoveredPeer> found = DiscoveredPeer.discover(peer("client", Version.of(2, 3, 1)),
				responder.getLocalPort(), 300, 1);
		assertTrue(found.isEmpty());
	}
}
