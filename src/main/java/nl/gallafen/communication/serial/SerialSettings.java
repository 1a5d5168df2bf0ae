/*
 * Immutable value holding a port name, port type and the five line parameters. The factories chain
 * createWithDefaults to createWithStopBits to createWithParity to create. Each step fills one more
 * default: one stop bit, no parity, then eight data bits, an empty port name and RS232. equals and
 * hashCode dereference all seven fields, so every field must be non-null for them to work.
 */
package nl.gallafen.communication.serial;

public final class SerialSettings {

    private final String portName;
    private final PortType type;
    private final BaudRate baudRate;
    private final DataBits dataBits;
    private final StopBits stopBits;
    private final Parity parity;
    private final FlowControl flowControl;

    private SerialSettings(String portName, PortType type, BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl) {
        this.portName = portName;
        this.type = type;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        this.flowControl = flowControl;
    }

    public static SerialSettings create(String portName, PortType type, BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl) {
        return new SerialSettings(portName, type, baudRate, dataBits, stopBits, parity, flowControl);
    }

    /**
     * createWithDefaults(b, f) equals create("", RS232, b, DATA_8, ONE_BIT, NONE, f).
     */
    public static SerialSettings createWithDefaults(BaudRate baudRate, FlowControl flowControl) {
        return createWithStopBits(baudRate, StopBits.ONE_BIT, flowControl);
    }

    public static SerialSettings createWithStopBits(BaudRate baudRate, StopBits stopBits, FlowControl flowControl) {
        return createWithParity(baudRate, stopBits, Parity.NONE, flowControl);
    }

    public static SerialSettings createWithParity(BaudRate baudRate, StopBits stopBits, Parity parity, FlowControl flowControl) {
        return create("", PortType.RS232, baudRate, DataBits.DATA_8, stopBits, parity, flowControl);
    }

    public BaudRate getBaudRate() {
        return this.baudRate;
    }

    public DataBits getDataBits() {
        return this.dataBits;
    }

    public FlowControl getFlowControl() {
        return this.flowControl;
    }

    public Parity getParity() {
        return this.parity;
    }

    public String getPortName() {
        return this.portName;
    }

    public StopBits getStopBits() {
        return this.stopBits;
    }

    public PortType getType() {
        return this.type;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        Class objClass = obj.getClass();
        if (SerialSettings.class != objClass) {
            return false;
        }
        SerialSettings other = (SerialSettings) obj;
        // Compares all seven fields, including the port name, so the same line settings on two
        // ports are not equal.
        return this.portName.equals(other.portName) && this.type.equals(other.type) && this.baudRate.equals(other.baudRate) && this.dataBits.equals(other.dataBits) && this.stopBits.equals(other.stopBits) && this.parity.equals(other.parity) && this.flowControl.equals(other.flowControl);
    }

    @Override
    public int hashCode() {
        // Starts from 31 plus the port name hash, then folds in each remaining field with a
        // multiplier of 31, in the same order equals checks them.
        int result = 31 + this.portName.hashCode();
        result = 31 * result + this.type.hashCode();
        result = 31 * result + this.baudRate.hashCode();
        result = 31 * result + this.dataBits.hashCode();
        result = 31 * result + this.stopBits.hashCode();
        result = 31 * result + this.parity.hashCode();
        result = 31 * result + this.flowControl.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Port=" + getPortName() + ", type=" + this.type + ", baudrate=" + getBaudRate() + ", databits=" + getDataBits() + ", stopbits=" + getStopBits() + ", parity=" + getParity() + ", flowcontrol=" + getFlowControl();
    }
}
