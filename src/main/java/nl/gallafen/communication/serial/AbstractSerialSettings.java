/*
 * Base serial connection that keeps the line settings and the last written control byte in
 * volatile fields, so values set on one thread are visible on others. Defaults are 19200 baud, 8
 * data bits, one stop bit, no parity and no flow control.
 */
package nl.gallafen.communication.serial;

public abstract class AbstractSerialSettings implements SerialConnection {
	private volatile BaudRate baudRate = BaudRate.BAUD_19200;
	private volatile DataBits dataBits = DataBits.DATA_8;
	private volatile StopBits stopBits = StopBits.ONE_BIT;
	private volatile Parity parity = Parity.NONE;
	private volatile FlowControl flowControl = FlowControl.NONE;

	private volatile Byte control;
	private final String name;
	private final int portNumber;

	protected AbstractSerialSettings(String name, int portNumber) {
		this.name = name;
		this.portNumber = portNumber;
	}

	public final BaudRate getBaudRate() {
		return baudRate;
	}

	/**
	 * Records the byte as the control value instead of sending it; getControl returns it, or null
	 * before the first write.
	 */
	@Override
	public final void write(Byte frame) {
		control = frame;
	}

	/**
	 * Each field is written separately, so a reader on another thread can see a mix of old and new
	 * settings while this runs.
	 */
	@Override
	public final void configure(BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl) {
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
		this.flowControl = flowControl;
	}

	public final DataBits getDataBits() {
		return dataBits;
	}

	public final Byte getControl() {
		return control;
	}

	public final FlowControl getFlowControl() {
		return flowControl;
	}

	public final Parity getParity() {
		return parity;
	}

	public final StopBits getStopBits() {
		return stopBits;
	}

	public final int getPortNumber() {
		return portNumber;
	}
}
