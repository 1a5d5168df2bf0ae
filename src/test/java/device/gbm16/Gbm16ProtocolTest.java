package device.gbm16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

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
import stubs.devices.Gbm16Module;
import stubs.serial.SerialServer;

/**
 * BL_GBM16XN: a status request goes out as a '~'-framed, CRC-32 checked message over the serial
 * line (network serial server on 127.0.0.1) and the detector's acknowledgement, with its payload,
 * is matched to it by message id.
 */
public class Gbm16ProtocolTest {

	@Test
	public void requestIsFramedAndAnswered() throws IOException {
		Gbm16Module module = new Gbm16Module();
		module.setReplyPayload((byte) 0x7E, (byte) 0x01); // an escaped byte in the answer
		SerialServer server = new SerialServer().addDevice("GBM16", () -> module);
		NetworkSerialPort port = NetworkProvider.getInstance().openPort("@127.0.0.1:GBM16", PortType.RS232, "test", 1000);
		Gbm16Protocol protocol = null;
		try {
			port.configure(BaudRate.BAUD_115200, DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.NONE);
			port.connect();
			protocol = new Gbm16Protocol(StreamPair.createForSerial(port, 64, 1024), e -> { }) {
				@Override
				protected void handleMessage(Gbm16Message message) {
				}
			};
			protocol.flushInput();
			Gbm16Message reply = protocol.request(Gbm16MessageType.FAST_STAT_GET);
			assertTrue(reply.isAck());
			assertEquals(0x7E, reply.getByteAt(0));
			byte[] sent = module.messages.get(0);
			assertEquals(Gbm16MessageType.FAST_STAT_GET.getCode(), sent[7]);
			assertEquals(0, sent[6]); // a request that wants an answer
		} finally {
			if (protocol != null) {
				protocol.closeOnce();
			}
			port.close();
			NetworkProvider.getInstance().closeEntries();
			server.close();
		}
	}
}
