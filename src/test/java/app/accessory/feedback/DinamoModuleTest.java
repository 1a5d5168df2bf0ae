package app.accessory.feedback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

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
import stubs.devices.DinamoChain;
import stubs.serial.SerialServer;

/**
 * DINAMO (module frames of the OC32 channel layer, as its ModuleSession uses them): the modules
 * present are found by polling, their inputs are reported back, and an output command for a module
 * goes out in its turn, over the serial line (network serial server on 127.0.0.1).
 */
public class DinamoModuleTest {

	@Test
	public void findsModulesReportsInputsAndSendsCommands() throws Exception {
		DinamoChain chain = new DinamoChain(1);
		chain.setInputs(0x03);
		SerialServer server = new SerialServer().addDevice("DINAMO", () -> chain);
		NetworkSerialPort port = NetworkProvider.getInstance().openPort("@127.0.0.1:DINAMO", PortType.RS232, "test", 1000);
		BlockingQueue<Oc32Message> reports = new ArrayBlockingQueue<>(64);
		Oc32Base session = null;
		try {
			port.configure(BaudRate.BAUD_19200, DataBits.DATA_8, StopBits.ONE_BIT, Parity.ODD, FlowControl.NONE);
			port.connect();
			// channel count -1: module frames, 16 module slots; refresh every 20 ms
			session = new Oc32Base(StreamPair.createForSerial(port, 64, 1024), e -> { }, 20, -1) {
				@Override
				protected void handleMessage(Oc32Message message) {
					reports.offer(message);
				}
			};
			session.flushInput();
			assertEquals(1, session.getModuleCount());
			Oc32Message report = reports.poll(2, TimeUnit.SECONDS);
			assertEquals(0, report.getModule());
			assertEquals(0x03, report.getDataByte(0));

			// module 0, output 5: command 2 with parameter 30
			session.send(new OM32Request(0, 5, 2, 30));
			byte[] sent = null;
			long end = System.currentTimeMillis() + 2000;
			while (sent == null && System.currentTimeMillis() < end) {
				for (byte[] frame : chain.frames) {
					if ((frame[1] & 0x0F) == 4) {
						sent = frame;
					}
				}
				Thread.sleep(10);
			}
			assertArrayEquals(new byte[] { (byte) 0x80, (byte) 0x82, (byte) 0x85, (byte) (0x80 | 30) }, Arrays.copyOfRange(sent, 2, 6));
		} finally {
			if (session != null) {
				session.closeOnce();
			}
			port.close();
			NetworkProvider.getInstance().closeEntries();
			server.close();
		}
	}
}
