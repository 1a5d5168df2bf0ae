/*
 * Maps RMX message type bytes to constants in both directions, using a 256-slot table that covers
 * every unsigned byte value.
 */
package app.command.session;

public enum RmxMessageType {

    ACK(0),
    NACK (1),
    CONTROL(3),
    STATUS(4),
    WRITE(5),
    READ(6),
    DIRECT(7),
    LOC_DATABASE(8),
    MULTIPLEX_CHANNEL(32),
    LOC_SPEED(36),
    LOC_FUNCTIONS(40),
    PROGRAM(192),
    UNKNOWN(-1);

    /**
     * Every listed code fits in 0..255. UNKNOWN is skipped because -1 is not a valid index.
     */
    private static final RmxMessageType[] byCode = new RmxMessageType[0x100];
    static {
        for (RmxMessageType type : values()) {
            if (type.isKnown())
                byCode[type.code] = type;
        }
    }

    private final int code;

    RmxMessageType(int code) {
        this.code = code;
    }

    public static RmxMessageType fromCode(int code) {
        // Empty slots and out-of-range codes both give UNKNOWN.
        RmxMessageType type = code >= 0 && code < byCode.length ? byCode[code] : null;
        return type != null ? type : UNKNOWN;
    }

    public boolean isKnown() {
        return this != UNKNOWN;
    }

    /** effizieter Zugriff auf Code **/
    public int getCode() {
        return code;
    }
}
