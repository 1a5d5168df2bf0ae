package app.valtalor;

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
import stubs.devices.RcLink;
import stubs.serial.SerialServer;

/**
 * RC_LINK: the system request is matched to its 0xFD answer over the serial line (network serial
 * server on 127.0.0.1), and a detection report arriving first is passed on to the driver.
 */
public class RcTalkChannelTest {

	@Test
	public void systemRequestIsAnsweredAndReportsPassOn() throws Exception {
		RcLink device = new RcLink();
		SerialServer server = new SerialServer().addDevice("RCLINK", () -> device);
		NetworkSerialPort port = NetworkProvider.getInstance().openPort("@127.0.0.1:RCLINK", PortType.RS232, "test", 1000);
		BlockingQueue<ValtaLorMessage> reports = new ArrayBlockingQueue<>(4);
		RcTalkChannel channel = null;
		try {
			port.configure(BaudRate.BAUD_19200, DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS);
			port.connect();
			channel = new RcTalkChannel(StreamPair.createForSerial(port, 64, 1024), e -> { }) {
				@Override
				protected void handleMessage(ValtaLorMessage message) {
					reports.add(message);
				}
			};
			channel.flushInput();
			// locomotive address 5 seen by detector 2
			device.reportBefore(0xD2, 0x00, 0x05);
			ValtaLorMessage answer = channel.exchange(ValtaLorMessage.ofByte(0x60));
			assertEquals(0xFD, answer.getCommand());
			assertEquals(1, answer.getDataByte(0));
			assertEquals(Integer.valueOf(0x60), device.commands.get(0));
			ValtaLorMessage report = reports.poll(2, TimeUnit.SECONDS);
			assertEquals(0xD2, report.getCommand());
			assertEquals(5, report.getDataWord(0));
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
