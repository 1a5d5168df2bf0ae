package app.accessory.feedback;

import static org.junit.Assert.assertArrayEquals;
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
import stubs.devices.Om32Bus;
import stubs.serial.SerialServer;

/**
 * OM32/OC32 (Dinamo output modules): an output command addressed by its 1-based number leaves as
 * a checked five-byte frame for the right module and output, sent twice when retransmission is
 * on, over the serial line (network serial server on 127.0.0.1).
 */
public class Oc32DispatcherTest {

	@Test
	public void outputCommandReachesTheModule() throws Exception {
		Om32Bus bus = new Om32Bus();
		SerialServer server = new SerialServer().addDevice("OM32", () -> bus);
		NetworkSerialPort port = NetworkProvider.getInstance().openPort("@127.0.0.1:OM32", PortType.RS232, "test", 1000);
		OM32Protocol protocol = null;
		try {
			port.configure(BaudRate.BAUD_19200, DataBits.DATA_8, StopBits.ONE_BIT, Parity.ODD, FlowControl.NONE);
			port.connect();
			protocol = new OM32Protocol(StreamPair.createForSerial(port, 64, 1024), e -> { }, true);
			protocol.flushInput();
			Oc32Dispatcher dispatcher = new Oc32Dispatcher(null, protocol);
			// output number 35 = module 1, output 2; pulse high for 30/60 s
			dispatcher.sendModule(Oc32Dispatcher.ModuleAddress.fromNumber(35), 0, OutputFunction.PULSE_HIGH.getCode(), 30);
			long end = System.currentTimeMillis() + 2000;
			while (bus.frames.size() < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			assertTrue(bus.badFrames.isEmpty());
			byte[] frame = bus.frames.get(0);
			assertEquals(0x03 | 1 << 2, frame[0]);
			assertArrayEquals(new byte[] { (byte) (0x80 | OutputFunction.PULSE_HIGH.getCode()), (byte) (0x80 | 2), (byte) (0x80 | 30) },
					new byte[] { frame[1], frame[2], frame[3] });
			assertEquals(0x43 | 1 << 2, bus.frames.get(1)[0]); // the repeated copy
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
