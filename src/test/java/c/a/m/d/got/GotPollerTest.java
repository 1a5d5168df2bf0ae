package c.a.m.d.got;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import app.control.StreamPair;
import stubs.devices.GotServer;

/**
 * GOT: the position reports of the Games on Track server (TCP on 127.0.0.1) reach the driver one
 * line each, the trailing semicolon removed and blank lines skipped.
 */
public class GotPollerTest {

	@Test
	public void reportLinesReachTheDriver() throws Exception {
		try (GotServer server = new GotServer();
				Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
			BlockingQueue<String> lines = new ArrayBlockingQueue<>(4);
			GotPoller poller = new GotPoller(StreamPair.createForSocket(socket, 64, 1024), e -> { }) {
				@Override
				protected void handleMessage(GotMessage message) {
					lines.add(message.getText());
				}
			};
			poller.flushInput();
			server.report("version 2.1", "", "7,#3,1,42;");
			assertEquals("version 2.1", lines.poll(2, TimeUnit.SECONDS));
			assertEquals("7,#3,1,42", lines.poll(2, TimeUnit.SECONDS));
			poller.closeOnce();
		}
	}
}
