package Serialio;

/**
 * Stand-in for the commercial Serial/IO library (Serialio.SerialConfig): the line settings of one
 * port as rs2322 sets them. Bit rates are an index into the standard rates, or a raw rate; data
 * bits count from 5; stop bits are 0 (one) or 1 (two); handshake bits: 1 XON/XOFF, 2 RTS/CTS,
 * 16/32 hardware in/out, 64/128 software in/out.
 */
public class SerialConfig {

	private static final int[] RATES = {110, 300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400, 460800, 921600};

	private final String portName;
	private int bitRate = 6;
	private int dataBits = 3;
	private int stopBits;
	private int parity;
	private int handshake;

	public SerialConfig(String portName) {
		this.portName = portName;
	}

	public String getPortName() {
		return portName;
	}

	/** The index of a standard rate, or -1. */
	public int getBitRateIndex(int rate) {
		for (int i = 0; i < RATES.length; i++) {
			if (RATES[i] == rate) return i;
		}
		return -1;
	}

	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	/** The rate in baud, whether an index or a raw rate was set. */
	public int getBitRate() {
		return bitRate >= 0 && bitRate < RATES.length ? RATES[bitRate] : bitRate;
	}

	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}

	public int getDataBits() {
		return dataBits;
	}

	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}

	public int getStopBits() {
		return stopBits;
	}

	public void setParity(int parity) {
		this.parity = parity;
	}

	public int getParity() {
		return parity;
	}

	public void setHandshake(int handshake) {
		this.handshake = handshake;
	}

	public int getHandshake() {
		return handshake;
	}
}
