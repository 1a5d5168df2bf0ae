/*
 * Exercises NetworkProvider against a local SerialServer that holds one scripted device, COM7. The
 * server is started once and shared by all tests in the class. The device stores the last
 * configuration it received in settings and answers every byte with that byte plus one. Names of
 * the form "@host:port" address a device behind a server, and the tests open, list and fail to
 * open such names. The provider's open entries are closed before the server stops.
 */
package nl.gallafen.communication.serial.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortInfo;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.StopBits;
import stubs.serial.SerialDevice;
import stubs.serial.SerialServer;

public class NetworkProviderTest {
	private static SerialServer server;
	/**
	 * Baud rate, data bits, stop bits, parity and flow control as the integers the device's
	 * configured callback receives, joined by slashes. It is volatile because the callback and the
	 * test's assertion may run on different threads.
	 */
	private static volatile String settings;

	@BeforeClass
	public static void startServer() throws IOException {
		// a device that answers every byte with the byte plus one
		server = new SerialServer().addDevice("COM7", () -> new SerialDevice() {
			@Override
			public void configured(int baudRate, int dataBits, int stopBits, int parity, int flowControl) {
				settings = baudRate + "/" + dataBits + "/" + stopBits + "/" + parity + "/" + flowControl;
			}

			@Override
			public void received(byte[] data, Line line) throws IOException {
				// Changes the received array in place and sends it back, so {1, 2, 3} comes back
				// as {2, 3, 4}.
				for (int i = 0; i < data.length; i++) data[i]++;
				line.send(data);
			}
		});
	}

	@AfterClass
	public static void stopServer() throws IOException {
		// Closes what the provider still has open before the server goes away.
		NetworkProvider.getInstance().closeEntries();
		server.close();
	}

	/** "@127.0.0.1:COM7" reaches the device behind the server; settings and bytes cross over. */
	@Test
	public void exchangesBytesWithDeviceBehindServer() throws Exception {
		NetworkSerialPort port = NetworkProvider.getInstance().openPort("@127.0.0.1:COM7", PortType.RS232, "test", 1000);
		port.configure(BaudRate.BAUD_115200, DataBits.DATA_7, StopBits.TWO_BITS, Parity.ODD, FlowControl.XON_XOFF);
		port.connect();
		// Checked after connect, by which point the values set on the line above have reached the
		// device as plain integers.
		assertEquals("115200/7/2/1/12", settings);
		OutputStream out = port.getOutputStream();
		out.write(new byte[] {1, 2, 3});
		// Pushes the three bytes out before the loop below waits for their answer.
		out.flush();
		InputStream in = port.getInputStream();
		byte[] answer = new byte[3];
		int total = 0;
		while (total < 3) total += in.read(answer, total, 3 - total);
		assertEquals(2, answer[0]);
		assertEquals(4, answer[2]);
		port.close();
		// After close, the stream reports end of stream instead of blocking.
		assertEquals(-1, in.read());
	}

	@Test
	public void listsServerPortsWithHostPrefix() {
		boolean found = false;
		for (PortInfo info : NetworkProvider.getInstance().listPorts()) {
			// Listed names carry the "@host:" prefix, so the same string that opens the port is
			// what the list must contain.
			found |= info.getName().equals("@127.0.0.1:COM7");
		}
		assertTrue(found);
	}

	/** The server's refusal comes back as the IOException's message. */
	@Test
	public void reportsUnknownPort() throws Exception {
		try {
			NetworkProvider.getInstance().openPort("@127.0.0.1:COM9", PortType.RS232, "test", 1000);
		} catch (IOException e) {
			// The server's text arrives unchanged, so it names the bare port COM9 without the host
			// prefix.
			assertEquals("Port 'COM9' not found", e.getMessage());
			return;
		}
		throw new AssertionError("opened a port the server does not have");
	}
}
