/*
 * Maps the one-byte command codes of the booster protocol to enum constants and back. Each
 * constant carries a primary code and an alternate code, which equals the primary code unless it
 * is given separately. The static block builds a 256-slot table from the primary codes only, and
 * fromCode reads that table.
 */
package app.booster;

public enum CommandCode {
    INFO(0x0F),
    ACK(0x21),
    NACK(0x3F),
    LISTEN(0x00),

    GET_FEEDBACKS(0x30),
    EVENT_FEEDBACKS(0x31),

    GET_CONFIG_MASTER(0x32),
    SET_CONFIG_MASTER(0x34),

    SET_CONFIG_GENERATOR(0x80),
    GET_CONFIG_GENERATOR(0x81),
    GENERATE_TRACK_PACKET(0x82),
    SET_ACTIVE_GENERATOR(0x83),

    BOOSTER_ON(0x90, 0x00),
    BOOSTER_STATUS(0x91),
    BOOSTER_DIAGNOSTICS(0x92),
    GET_CONFIG_BOOSTER(0x93),
    SET_CONFIG_BOOSTER(0x94),
    SET_ADDRESS(0x95),
    SET_REVERSE(0x96),
    SET_SERIAL(0x97),
    GET_SERIAL(0x98),
    CONFIG_MANAGER(0x99),
    SET_WATCHDOG(0x9A),
    SET_CONFIG_RAILSPEED(0x9B),
    SET_ACTIVE_RAILSPEED(0x9C),
    EVENT_RAILSPEED(0x9D),
    GET_CONFIG_RAILSPEED(0x9E),
    SET_TEXT_RAILSPEED(0x9F),

    RELEASE(0xC0),
    SET_SPEED(0xC1),
    SET_FUNCTION(0xC2),
    SET_BINARY(0xC3),
    SET_STATE(0xC4),
    CV_VEHICLE(0xC5),
    CV_ACCESSORY(0xC6),

    DIAGNOSE_SLOTS(0xCD),
    INIT_PROTOCOLS(0xCE),
    CLOSE_PROTOCOLS(0xCF),

    SET_IP_MAC(0xF4),
    GET_IP_MAC(0xF5),

    UNKNOWN(-1);

    /**
     * Indexed by the low eight bits of a primary code. After class initialisation no slot is null,
     * because every code that no constant claims holds UNKNOWN.
     */
    private static final CommandCode[] BY_CODE = new CommandCode[256];
    private final int code;
    private final int alternateCode;

    static {
        for (CommandCode code : values())
            if (code != UNKNOWN)
                BY_CODE[0xFF & code.code] = code;

        for (int i = 0; i < BY_CODE.length; i++)
            if (BY_CODE[i] == null)
                BY_CODE[i] = UNKNOWN;
    }

    CommandCode(int code) {
        this(code, code);
    }

    CommandCode(int code, int alternateCode) {
        this.code = code;
        this.alternateCode = alternateCode;
    }

    /**
     * Only the low byte counts, so fromCode(0x121) gives ACK and fromCode(-1) reads slot 0xFF,
     * which is UNKNOWN. Alternate codes are not looked up, so 0x00 gives LISTEN, not BOOSTER_ON.
     */
    public static CommandCode fromCode(int code) {
        return BY_CODE[0xFF & code];
    }

    public int getCode() {
        return code;
    }

    public int getAlternateCode() {
        return alternateCode;
    }
}
