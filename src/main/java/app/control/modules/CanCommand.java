package app.control.modules;

/** For sending and receiving Marklin CAN messages. Responses are flagged using a bit. */
public enum CanCommand {

    SYSTEM(0x0),

    DISCOVERY(0x01),

    BIND(0x02),

    VERIFY(0x03),

    /** Set speed on the loco. */
    LOC_SPEED(0x04),

    /** Set direction on the loco. */
    LOC_DIRECTION(0x05),

    /** Turn a function on or off. */
    LOC_FUNCTION(0x06),

    READ_CONFIG(0x07), WRITE_CONFIG(0x08),

    /** Updating a switching point on the decoders. */
    ACCESSORY(0x0B),

    S88_POLLING(0x10),

    /** Report sensor info. */
    FEEDBACK_EVENT(0x11),

    PING(0x18), INIT(0x1B),

    STATUS_CONFIG(0x1D),

    CONFIG_REQUEST(0x20), CONFIG_STREAM(0x21),

    /** Fallback for unknown commands. */
    UNKNOWN(-1)
    ;

    /**
     * Covers every 8-bit code. Gaps are filled with UNKNOWN, so fromCode never returns null.
     */
    private static final CanCommand[] BY_CODE = new CanCommand[256];
    static {
        for (CanCommand cmd : values()) {
            // UNKNOWN is skipped here because its code -1 is not a valid index.
            if (cmd.isKnownCode()) BY_CODE[cmd.code] = cmd;
        }
        for (int i=0; i < BY_CODE.length; i++) {
            if (BY_CODE[i] == null) BY_CODE[i] = UNKNOWN;
        }
    }

    private final int code;

    CanCommand(int code) { this.code = code; }

    /**
     * Only the low 8 bits are used, so any int maps to an entry.
     */
    public static CanCommand fromCode(int code) { return BY_CODE[code & 0xFF]; }

    public boolean isKnownCode() { return code >= 0; }

    public int getCode() { return code; }
}
