/*
 * Drives a RequestChannel over a loopback network serial port to a CanPcInterface and checks that
 * each request gets its own answer. The interface's inputs are set so the binary report contains
 * 0x0D, the CR byte. A reader that stopped at the first CR would therefore cut the report short.
 * The port is configured and connected before the channel wraps its streams, and teardown closes
 * in reverse order.
 */
package app.can.feedback;

import static org.junit.Assert.assertEquals;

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
import stubs.devices.CanPcInterface;
import stubs.serial.SerialServer;

/**
 * CDB_PC/CDB_CC: the version and the input report are requested as CR-terminated lines over the
 * serial line (network serial server on 127.0.0.1); the binary report, which holds a CR byte, is
 * read by its length.
 */
public class RequestChannelTest {

	@Test
	public void readsVersionAndInputs() throws Exception {
		CanPcInterface device = new CanPcInterface();
		// 0x000D sets bits 0, 2 and 3, which are inputs 1, 3 and 4. Its low byte equals CR.
		device.setInputs(3, 0x000D); // module 3: inputs 1, 3 and 4 (0x0D, the CR byte)
		SerialServer server = new SerialServer().addDevice("CDB", () -> device);
		NetworkSerialPort port = NetworkProvider.getInstance().openPort("@127.0.0.1:CDB", PortType.RS232, "test", 1000);
		RequestChannel channel = null;
		try {
			port.configure(BaudRate.BAUD_9600, DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS);
			port.connect();
			// The no-op handleMessage drops every message handed to it, so answers arrive only
			// through sendAndWait.
			channel = new RequestChannel(StreamPair.createForSerial(port, 64, 1024), e -> { }) {
				@Override
				protected void handleMessage(CanMessage message) {
				}
			};
			// Discards bytes already waiting, so leftovers cannot be matched to the version
			// request.
			channel.flushInput();
			assertEquals(CanPcInterface.VERSION, channel.sendAndWait(CanMessage.fromType(MessageType.VERSION)).getText());
			CanMessage report = channel.sendAndWait(CanMessage.fromType(MessageType.INPUT));
			assertEquals(MessageType.INPUT, report.getType());
			// Byte 2 holds the module number 3 given to setInputs, and byte 4 holds the input byte
			// 0x0D, read whole despite being a CR.
			assertEquals(1, report.getUnsignedByte(1));
			assertEquals(3, report.getUnsignedByte(2));
			assertEquals(0x0D, report.getUnsignedByte(4));
			assertEquals("i", device.lines.get(1));
		} finally {
			if (channel != null) {
				channel.closeOnce();
			}
			port.close();
			NetworkProvider.getInstance().closeEntries();
			server.close();
		}
	}
}
