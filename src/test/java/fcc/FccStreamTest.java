package fcc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import stubs.devices.FccCentral;
import stubs.serial.SerialServer;

/**
 * FCC: power on, a register write (as LocoController writes accessories and speeds) and a read
 * (as it reads a channel) against a stand-in central (network serial server on 127.0.0.1).
 */
public class FccStreamTest {

	@Test
	public void switchesPowerWritesAndReads() throws Exception {
		FccCentral central = new FccCentral();
		SerialServer server = new SerialServer().addDevice("FCC", () -> central);
		NetworkSerialPort port = NetworkProvider.getInstance().openPort("@127.0.0.1:FCC", PortType.RS232, "test", 1000);
		FccStream stream = null;
		try {
			port.configure(BaudRate.BAUD_230400, DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.NONE);
			port.connect();
			stream = new FccStream(StreamPair.createForSerial(port, 64, 1024), e -> { });
			stream.flushInput();
			assertTrue(stream.requestOk(0, 0xFF, 1));
			assertTrue(central.isPowerOn());
			// accessory decoder at address 20 on bus 1: outputs 1 and 3 on
			assertTrue(stream.requestOk(1, 20 | 0x80, 0x05));
			assertEquals(0x05, stream.request(1, 20, 0));
			assertEquals(0x05, central.get(1, 20));
			assertArrayEquals(new byte[] { 0, (byte) 0xFF, 1, 1, (byte) (20 | 0x80), 5, 1, 20, 0 }, central.received.toByteArray());
		} finally {
			if (stream != null) {
				stream.closeOnce();
			}
			port.close();
			NetworkProvider.getInstance().closeEntries();
			server.close();
		}
	}
}
