package app.accessory;

import app.util.EnumValueMap;
import app.util.IntValued;

/**
 * Enumeration for LoDi message types.
 */
public enum MessageType implements IntValued<MessageType> {

    REQ(0x20), 
    ACK(0x21), 
    EVT(0x22), 
    BUSY(0x23), 
    NACK(0x2F);

    /** Enum lookup. */
    private static final EnumValueMap<MessageType> lookup = EnumValueMap.of(values());

    private final int code;

    MessageType(int code) {
        this.code = code;
    }

    /**
     * Unknown codes become NACK. In RequestSender.exchange, a matching NACK ends the exchange with
     * null.
     */
    public static MessageType fromCode(int code) {
        return lookup.getOrDefault(code, NACK);
    }

    /**
     * @return whether this is an acknowledge
     */
    public boolean isAck() {
        return this == ACK;
    }

    /**
     * @return whether this is an event
     */
    public boolean isEvent() {
        return this == EVT;
    }

    /**
     * Falls back to the constant this is called on, not to NACK as fromCode does.
     */
    @Override
    public MessageType forValue(int value) {
        return lookup.getOrDefault(value, this);
    }

    @Override
    public int getValue() {
        return code;
    }

    /**
     * @return whether this is a busy response
     */
    public boolean isBusy() {
        return this == BUSY;
    }
}
