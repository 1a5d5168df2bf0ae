package muet;

import static org.junit.Assert.assertArrayEquals;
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
import stubs.devices.MuetCentral;
import stubs.serial.SerialServer;

/**
 * MUET: a register write and read on bus 1 go out after the bus selection, the read is answered,
 * and a feedback report arriving before the answer is passed on (network serial server on
 * 127.0.0.1).
 */
public class MuetConnectionTest {

	@Test
	public void writesReadsAndPassesOnFeedback() throws Exception {
		MuetCentral central = new MuetCentral();
		SerialServer server = new SerialServer().addDevice("MUET", () -> central);
		NetworkSerialPort port = NetworkProvider.getInstance().openPort("@127.0.0.1:MUET", PortType.RS232, "test", 1000);
		BlockingQueue<MuetMessage> reports = new ArrayBlockingQueue<>(4);
		MuetConnection connection = null;
		try {
			port.configure(BaudRate.BAUD_19200, DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS);
			port.connect();
			connection = new MuetConnection(StreamPair.createForSerial(port, 64, 1024), e -> { }, 2) {
				@Override
				protected void handleMessage(MuetMessage message) {
					reports.add(message);
				}
			};
			connection.flushInput();
			// locomotive 10 on bus 1: speed 2 with light (0x42)
			connection.writeValue(1, 10, 0x42);
			central.reportBefore(0, 20, 0x01); // feedback module 20 on bus 0: contact 1
			assertEquals(0x42, connection.read(1, 10).getValue());
			assertEquals(0x42, central.get(1, 10));
			assertArrayEquals(new byte[] { (byte) 240, (byte) 241, (byte) (0x80 | 10), 0x42, 10 }, central.received.toByteArray());
			MuetMessage report = reports.poll(2, TimeUnit.SECONDS);
			assertEquals(0, report.getBus());
			assertEquals(20, report.getAddress());
			assertEquals(1, report.getValue());
		} finally {
			if (connection != null) {
				connection.closeOnce();
			}
			port.close();
			NetworkProvider.getInstance().closeEntries();
			server.close();
		}
	}
}
