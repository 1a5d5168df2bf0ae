/*
 * Turns a numeric RMX error code into a constant with a readable description, using a 16-slot
 * lookup table built once when the class loads.
 */
package app.command.session;

public enum RmxErrorCode {

    NONE(0),
    ILLEGAL(1, "Unknown command"),
    NO_CHANNEL(2, "No RMX channel"),
    NOT_AVAILABLE(3, "Loc number not in database"),
    INPUT(4, "Input error"),
    MODE(5, "Mode not 0x01"),
    RMX_OFF(6, "RMX request command station off"),
    DB_FULL(7, "Loc database full"),
    CONTROL(8, "Control channel in use"),
    DIRECT(9, "Message not accepted"),
    CHEKCSUM(15, "Incorrect checksum"),
    UNKNOWN(-1, "Unknown error");

    /**
     * The table has slots 0 to 15. It holds every code from NONE to CHEKCSUM, and UNKNOWN is left
     * out because its -1 fails isValid.
     */
    private static final RmxErrorCode[] byCode = new RmxErrorCode[0x10];
    static {
        for (RmxErrorCode error : values()) {
            if (error.isValid())
                byCode[error.code] = error;
        }
        // Unlisted slots such as 10 to 14 are filled with UNKNOWN, so fromCode never returns null.
        for (int i = 0; i < byCode.length; i++) {
            if (byCode[i] == null)
                byCode[i] = UNKNOWN;
        }
    }

    private final int code;
    private final String description;

    RmxErrorCode(int code) {
        this(code, "");
    }

    RmxErrorCode(int code, String desc) {
        this.code = code;
        description = desc;
    }

    public static RmxErrorCode fromCode(int code) {
        // Codes outside 0..15 also give UNKNOWN. For example, fromCode(15) gives CHEKCSUM and
        // fromCode(12) gives UNKNOWN.
        return code >= 0 && code < byCode.length ? byCode[code] : UNKNOWN;
    }

    @Override
    public String toString() {
        // NONE has an empty description, so it prints as "(0) : ".
        return "(" + code + ")" + " : " + description;
    }

    public boolean isValid() {
        return code >= 0;
    }
}
