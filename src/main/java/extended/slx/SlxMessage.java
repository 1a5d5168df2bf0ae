package extended.slx;

import app.message.bytes.BinaryMessage;
import app.util.TextFormatter;

/**
 * This class represents a protocol event.
 * 
 */
public final class SlxMessage extends BinaryMessage {

    /**
     * the bus number.
     */
    private final byte bus;

    /**
     * Creates a message.
     * 
     * @param bus the bus number
     * @param data the data bytes
     */
    @SuppressWarnings("javadoc")
    SlxMessage(final int bus, final byte[] data) {
        super(data);

        // Stored as a byte, so only bus numbers 0 to 127 read back unchanged from getBus.
        this.bus = (byte) bus;
    }

    /**
     * Creates a response event.
     * 
     * @param bus the bus
     * @param register the register
     * @param value the value
     * @return the created object
     */
    public static SlxMessage readResponse(final int bus, final int register, final int value) {
        // Bit 7 of the first byte is cleared, so a response never reports isWrite.
        final byte[] data = { (byte) (register & 0x7f), (byte) value };

        return new SlxMessage(bus, data);
    }

    /**
     * Creates a read message.
     * 
     * @param bus the bus
     * @param register the register
     * @return the created object
     */
    public static SlxMessage newRequest(final int bus, final int register) {
        final byte[] data = new byte[2];

        // The second byte stays 0, and only the address is meaningful.
        data[0] = (byte) (register & 0x7f);

        return new SlxMessage(bus, data);
    }

    /**
     * Creates a write message.
     * 
     * @param bus the bus
     * @param register the register
     * @param value the value
     * @return the created object
     */
    public static SlxMessage newWrite(final int bus, final int register, final int value) {
        // Bit 7 marks a write. The register must fit in 7 bits for getAddress to return it
        // unchanged.
        final byte[] data = { (byte) (register | 0x80), (byte) value };

        return new SlxMessage(bus, data);
    }

    /**
     * Returns whether this matches the request.
     *
     * @param message the other message
     * @return {@code true} if they match
     */
    public boolean matches(final SlxMessage message) {
        // Compares bus and address only, so a reply matches whatever value or write flag it
        // carries.
        return getBus() == message.getBus() && getAddress() == message.getAddress();
    }

    /**
     * Returns the bus.
     * 
     * @return the bus
     */
    public int getBus() {
        return bus;
    }

    /**
     * Returns the value.
     * 
     * @return the value
     */
    public int getValue() {
        return getUnsignedByte(1);
    }

    /**
     * Returns whether this is a write message.
     * 
     * @return {@code true} if this is a write message
     */
    public boolean isWrite() {
        return (getUnsignedByte(0) & 0x80) != 0;
    }

    /**
     * Returns the address.
     * 
     * @return the address
     */
    public int getAddress() {
        // A first byte of 0x85 reads back as address 5 with isWrite true.
        return getUnsignedByte(0) & 0x7f;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("Bus=");
        sb.append(getBus());

        sb.append(", Address=");
        sb.append(getAddress());

        sb.append(", Value=");
        TextFormatter.appendBinary(sb, getValue(), 8);

        if (isWrite())
            sb.append(" (W)");

        return sb.toString();
    }
}
