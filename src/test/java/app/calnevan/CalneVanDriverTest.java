/*
 * Sends one drive request through CalneVanDriver to a CalneVanNode that SerialServer serves
 * through NetworkProvider's port, then checks the decoded answer and the bytes the node received.
 * The port must be configured and connected before the driver wraps its streams. The root node
 * must be set in the driver's node tree before the request, because the request is sent from that
 * node. Teardown closes the driver, then the port, the provider's entries and the server.
 */
package app.calnevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;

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
import stubs.devices.CalneVanNode;
import stubs.serial.SerialServer;

/**
 * CALNEVAN: a drive command to the root node goes out as an escaped, CRC-checked frame over the
 * serial line (network serial server on 127.0.0.1) and the node's acknowledgement is matched to it.
 */
public class CalneVanDriverTest {

	@Test
	public void driveCommandIsFramedAndAcknowledged() throws IOException {
		CalneVanNode device = new CalneVanNode();
		SerialServer server = new SerialServer().addDevice("CALNEVAN", () -> device);
		// The name after the colon must match the one passed to addDevice, so that the port opens
		// onto the node created above.
		NetworkSerialPort port = NetworkProvider.getInstance().openPort("@127.0.0.1:CALNEVAN", PortType.RS232, "test", 1000);
		CalneVanDriver driver = null;
		try {
			port.configure(BaudRate.BAUD_115200, DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS);
			port.connect();
			// The no-op handleMessage drops every message handed to it, and the error callback
			// ignores failures, so only request() delivers the answer.
			driver = new CalneVanDriver(StreamPair.createForSerial(port, 64, 1024), e -> { }) {
				@Override
				protected void handleMessage(Message message) {
				}
			};
			// Discards bytes already waiting, so nothing left over from before the request can be
			// read as its answer.
			driver.flushInput();
			Node root = Node.create(driver);
			driver.getNodeTree().setRoot(root);

			// locomotive 3, group 1 with speed step 10 forward (0x8A) - 0xFE in the data is escaped
			Message answer = root.request(MessageType.CS_DRIVE, 3, 0, 0, 1, 0x8A, 0xFE, 0, 0, 0);
			assertNotNull(answer);
			assertEquals(MessageType.CS_DRIVE_ACK, answer.getType());
			assertEquals(3, answer.getVidAt(0));
			// An empty badFrames list means every frame the node got passed its CRC and
			// unescaping.
			assertTrue(device.badFrames.isEmpty());
			// In a stored message, byte 2 is the type code and the data starts at byte 3. The
			// single 0xFE in the expected array shows the node stores messages with escaping
			// already undone.
			byte[] sent = device.messages.get(device.messages.size() - 1);
			assertEquals(MessageType.CS_DRIVE.getCode(), sent[2] & 0xFF);
			assertArrayEquals(new byte[] { 3, 0, 0, 1, (byte) 0x8A, (byte) 0xFE, 0, 0, 0 }, Arrays.copyOfRange(sent, 3, sent.length));
		} finally {
			// driver stays null if setup failed before it was built. It is closed before the port
			// it reads from.
			if (driver != null) {
				driver.closeOnce();
			}
			port.close();
			NetworkProvider.getInstance().closeEntries();
			server.close();
		}
	}
}
