package app.accessory.feedback;

import static org.junit.Assert.assertEquals;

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
import stubs.devices.Pm32Chain;
import stubs.serial.SerialServer;

/**
 * PM32: the modules present are found by polling, their inputs are reported back, and a switch
 * command for a module goes out in its turn, over the serial line (network serial server on
 * 127.0.0.1).
 */
public class Pm32ProtocolTest {

	@Test
	public void findsModulesReportsInputsAndSwitches() throws Exception {
		Pm32Chain chain = new Pm32Chain(1);
		chain.setInputs(0x05);
		SerialServer server = new SerialServer().addDevice("PM32", () -> chain);
		NetworkSerialPort port = NetworkProvider.getInstance().openPort("@127.0.0.1:PM32", PortType.RS232, "test", 1000);
		BlockingQueue<PM32Message> reports = new ArrayBlockingQueue<>(64);
		PM32BaseProtocol protocol = null;
		try {
			port.configure(BaudRate.BAUD_19200, DataBits.DATA_8, StopBits.ONE_BIT, Parity.ODD, FlowControl.NONE);
			port.connect();
			protocol = new PM32BaseProtocol(StreamPair.createForSerial(port, 64, 1024), e -> { }, 20, false) {
				@Override
				protected void handleMessage(PM32Message message) {
					reports.offer(message);
				}
			};
			protocol.flushInput();
			assertEquals(1, protocol.getModuleCount());
			PM32Message report = reports.poll(2, TimeUnit.SECONDS);
			assertEquals(0, report.getModule());
			assertEquals(0x05, report.getValueAt(0));

			// output 5 of module 0 to green
			protocol.sendToModule(0, new PM32Request(PM32Opcode.SWITCH_GREEN, 5));
			byte[] sent = null;
			long end = System.currentTimeMillis() + 2000;
			while (sent == null && System.currentTimeMillis() < end) {
				for (byte[] frame : chain.frames) {
					if ((frame[1] & 0x78) == PM32Opcode.SWITCH_GREEN.getCode() << 3) {
						sent = frame;
					}
				}
				Thread.sleep(10);
			}
			assertEquals(0x80 | PM32Opcode.SWITCH_GREEN.getCode() << 3 | 1, sent[1] & 0xFF);
			assertEquals(0x80 | 5, sent[2] & 0xFF);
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
