/*
 * Maps wire type codes to message types; codes not listed resolve to UNKNOWN.
 */
package galvenor.command;

public enum MessageType
{
    UNKNOWN(-1),

    DRIVE(0x01),
    FUNCTION(0x02),
    VEHICLE_ANNOUNCE(0x04),
    VEHICLE_CONFIG(0x05),
    NMRA_COMMAND(0x08),
    ADDRESS_READ(0x09),
    TURNOUT_CONTROL(0x0a),
    FEEDBACK_DATA(0x0b),

    RESET_EMERGENCY_STOP(0x10),
    SET_EMERGENCY_STOP(0x11),
    NMRA_RESET(0x12),
    AUTOMATIC(0x13),

    PROG_REG(0x14),
    PROG_CV(0x15),
    READ_CV(0x16),
    INTERFACE_CONFIG(0x18),
    STORE_DATA(0x1d),
    SYSTEM(0),

    XOR_ERROR(0x20),

    VEHICLE_RESPONSE(0x40),
    VEHICLE_LOGOUT(0x60),

    DECODER_RESPONSE(0x80);

    private static final MessageType[] BY_CODE = new MessageType[256];

    static {
        for (MessageType type : values()) {
            // UNKNOWN is skipped since its code -1 can't index the table.
            if (type.isKnown()) {
                BY_CODE[type.code] = type;
            }
        }
    }

    private final int code;

    MessageType(int code)
    {
        this.code = code;
    }

    public static MessageType fromCode(int code)
    {
        // A code with nonzero low five bits is identified by those bits alone
        int normalized = code & 0x1f;
        // Example: 0x62 becomes 0x02 (FUNCTION), while 0x40 keeps all its bits and finds
        // VEHICLE_RESPONSE.
        if (normalized != 0) {
            code = normalized;
        }
        // The range check covers negative or oversized inputs; empty table slots also give
        // UNKNOWN.
        return (code < BY_CODE.length && code >= 0 && BY_CODE[code] != null)
            ? BY_CODE[code] : UNKNOWN;
    }

    public boolean isKnown()
    {
        return this != UNKNOWN;
    }

    public boolean isLong()
    {
        // True for 0x00, 0x20, 0x40, 0x60 and 0x80, which Message frames with a three-byte header;
        // UNKNOWN's -1 counts as short.
        return (code & 0x1f) == 0;
    }

    public int getCode()
    {
        return code;
    }
}
