/*
 * Maps packet header codes to message types. A static table of 256 entries holds every known type
 * at its code and UNKNOWN in every other slot, so fromCode never returns null. fromPacket treats a
 * packet with a data offset of zero as XBUS and otherwise looks up the packet's header value.
 */
package app.control.driver;

/**
 * The available Z21 message types.
 *
 */
public enum MessageType {
    
    GET_SERIAL(0x10),
    LOGOFF(0x30),
    XBUS(0x40),
    SET_BROADCAST_FLAGS(0x50),
    GET_BROADCAST_FLAGS(0x51),
    GET_LOCOMOTIVE_MODE(0x60),
    SET_LOCOMOTIVE_MODE(0x61),
    GET_TURNOUT_MODE(0x70),
    SET_TURNOUT_MODE(0x71),
    RMBUS_EVENT(0x80),
    RMBUS_DATA(0x81),
    RMBUS_PROG_MOD(0x82),
    SYSTEM_EVENT(0x84),
    SYSTEM_DATA(0x85),
    RAILCOM_EVENT(0x88),
    RAILCOM_DATA(0x89),
    BRIVOMEX_RX(0xa0),
    BRIVOMEX_TX(0xa1),
    BRIVOMEX_LAN(0xa2),
    BRIVOMEX_DISPATCH(0xa3),
    BRIVOMEX_DETECTOR(0xa4),
    CAN_DETECTOR(0xc4),
    UNKNOWN(-1);
    
    private static final MessageType[] byCode;
    
    static {
        byCode = new MessageType[0x100];
        for (MessageType type : values()) {
            if (type.isKnown()) {
                byCode[type.code] = type;
            }
        }
        // Fills every gap left after the known codes are placed, so each possible byte maps to a
        // type.
        for (int i = 0; i < byCode.length; i++) {
            if (byCode[i] == null) {
                byCode[i] = UNKNOWN;
            }
        }
    }
    
    public static MessageType fromPacket(XpressNetMessage packet) {
        if (packet.getDataOffset() == 0) {
            return XBUS;
        } else {
            return fromCode(packet.getDataInt());
        }
    }
    
    public static MessageType fromCode(int code) {
        // Masking keeps any int inside the table. For example, -1 becomes 0xff, which maps to
        // UNKNOWN because no constant uses that code, and 0x140 maps to XBUS.
        return byCode[code & 0xff];
    }
    
    private final int code;
    
    private MessageType(int code) {
        this.code = code;
    }
    
    public boolean isXbus() {
        return this == XBUS;
    }
    
    public boolean isKnown() {
        // UNKNOWN is the only constant with a negative code, so it is the only one left out when
        // the table is filled.
        return code >= 0;
    }
    
    public int getCode() {
        return code;
    }
}
