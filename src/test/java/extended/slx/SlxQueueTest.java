package extended.slx;

import static org.junit.Assert.assertArrayEquals;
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
import stubs.devices.SlxInterface;
import stubs.serial.SerialServer;

/**
 * ZS1/RSLX/ZS2 (the extended SLX bus layer, two buses): a Selectrix write and read on bus 1 go out
 * after one bus selection and are answered by the interface (network serial server on 127.0.0.1).
 */
public class SlxQueueTest {

	@Test
	public void writesAndReadsARegisterOnTheSecondBus() throws Exception {
		SlxInterface device = new SlxInterface();
		SerialServer server = new SerialServer().addDevice("SLX", () -> device);
		NetworkSerialPort port = NetworkProvider.getInstance().openPort("@127.0.0.1:SLX", PortType.RS232, "test", 1000);
		AbstractSlxQueue queue = null;
		try {
			port.configure(BaudRate.BAUD_19200, DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS);
			port.connect();
			queue = new AbstractSlxQueue(StreamPair.createForSerial(port, 64, 1024), e -> { }, 2) {
				@Override
				protected void handleMessage(SlxMessage message) {
				}
			};
			queue.flushInput();
			// locomotive 5 on bus 1: speed 10 forward with light (0x4A)
			assertEquals(0x4A, queue.write(1, 5, 0x4A).getValue());
			assertEquals(0x4A, queue.read(1, 5).getValue());
			assertEquals(0x4A, device.get(1, 5));
			assertArrayEquals(new byte[] { (byte) 0xFE, 1, (byte) 0x85, 0x4A, 5, 0 }, device.received.toByteArray());
		} finally {
			if (queue != null) {
				queue.closeOnce();
			}
			port.close();
			NetworkProvider.getInstance().closeEntries();
			server.close();
		}
	}
}
