package Serialio;

import app.util.ImmutableList2;

import java.io.IOException;
import java.lang.reflect.Method;

import lombok.SneakyThrows;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.NativeSerial;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortInfo;
import nl.gallafen.communication.serial.StopBits;
import nl.gallafen.communication.serial.platform.PlatformPortProvider;

/**
 * Stand-in for the commercial Serial/IO library (Serialio.SerialPortLocal), which no registry
 * serves: a local port opened at construction, doing its I/O through the platform back-end
 * (NativeSerial, JNI library "serial"). Like the library, failures surface as (undeclared)
 * IOExceptions. The platform back-end reads no modem lines, so CTS counts as raised.
 */
public class SerialPortLocal implements SerialPort {

	private final SerialConfig config;
	private final NativeSerial port;
	private volatile boolean open;
	private String name;
	private int timeoutRx;
	private int timeoutTx;

	@SneakyThrows
	public SerialPortLocal(SerialConfig config) {
		this.config = config;
		this.port = NativeSerial.openPort(config.getPortName());
		this.open = true;
	}

	/** The names of the ports the platform lists. */
	public static String[] getPortList() {
		ImmutableList2<PortInfo> ports = PlatformPortProvider.listPorts2();
		String[] names = new String[ports.size()];
		int i = 0;
		for (PortInfo info : ports) {
			names[i++] = info.getName();
		}
		return names;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Whether this implementation has a public method of that name. */
	public boolean isSupported(String method) {
		for (Method m : getClass().getMethods()) {
			if (m.getName().equals(method)) return true;
		}
		return false;
	}

	public SerialConfig getConfig() {
		return config;
	}

	/** Applies the config's line settings to the port. */
	@SneakyThrows
	public void configure() {
		int hs = config.getHandshake();
		int flow = 0;
		if ((hs & 2) != 0) {
			// neither direction bit means both directions
			flow = (hs & 48) == 0 ? 3 : ((hs & 16) != 0 ? 1 : 0) | ((hs & 32) != 0 ? 2 : 0);
		} else if ((hs & 1) != 0) {
			flow = (hs & 192) == 0 ? 12 : ((hs & 64) != 0 ? 4 : 0) | ((hs & 128) != 0 ? 8 : 0);
		}
		port.applyParams(DataBits.fromBits(config.getDataBits() + 5), StopBits.fromValue(config.getStopBits() + 1),
				Parity.fromValue(config.getParity()), FlowControl.fromValue(flow));
		port.applyBaudRate(BaudRate.fromRate(config.getBitRate()));
	}

	public boolean isOpen() {
		return open;
	}

	public boolean sigCTS() {
		return open;
	}

	@SneakyThrows
	public void setDTR(boolean level) {
		port.applyDtr(level);
	}

	@SneakyThrows
	public void setRTS(boolean level) {
		port.applyRts(level);
	}

	@Override
	public void setTimeoutRx(int millis) {
		this.timeoutRx = millis;
	}

	public void setTimeoutTx(int millis) {
		this.timeoutTx = millis;
	}

	@Override
	@SneakyThrows
	public int rxReadyCount() {
		return open ? port.bytesAvailable() : 0;
	}

	@Override
	public int getByte() {
		byte[] one = new byte[1];
		return getData(one, 0, 1) > 0 ? one[0] & 0xFF : -1;
	}

	/**
	 * Waits up to the receive timeout (0: until data or close) for at least one byte.
	 */
	@Override
	@SneakyThrows
	public int getData(byte[] data, int start, int length) {
		long end = System.currentTimeMillis() + timeoutRx;
		while (open) {
			int count = port.read2(data, start, length);
			if (count > 0 || (timeoutRx > 0 && System.currentTimeMillis() >= end)) return count;
		}
		return -1;
	}

	@Override
	public void putByte(byte value) {
		putData(new byte[] {value}, 0, 1);
	}

	/**
	 * Writes every byte, giving up after the transmit timeout (0: no limit) with an IOException.
	 */
	@Override
	@SneakyThrows
	public void putData(byte[] data, int start, int length) {
		long end = System.currentTimeMillis() + timeoutTx;
		while (length > 0 && open) {
			int count = port.write2(data, start, length);
			start += count;
			length -= count;
			if (length > 0 && timeoutTx > 0 && System.currentTimeMillis() >= end) {
				throw new IOException("Transmit timeout on " + config.getPortName());
			}
		}
	}

	@Override
	@SneakyThrows
	public void txDrain() {
		if (open) port.flush();
	}

	/** Writes hand every byte to the system before returning, so nothing is left here. */
	@Override
	public int txBufCount() {
		return 0;
	}

	@Override
	@SneakyThrows
	public synchronized void close() {
		if (open) {
			open = false;
			port.closePort();
		}
	}
}
