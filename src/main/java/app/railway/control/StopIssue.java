package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;
import app.util.Messages;

/**
 * Reasons a route stop can report, each with an int code and a translated message. NONE has code 0
 * and an empty message, and it is the only value isIssue rejects. Codes map back to values through
 * a map built from all the constants.
 */
public enum StopIssue implements IntValued<StopIssue> {
    NONE(0, ""),

    UNEXPECTED_BLOCK(1, Messages.translate("route.stop.train.block.unexpected")),

    RESERVATION_LOST(2, Messages.translate("route.stop.train.reservation.lost")),

    NON_ARRIVAL(3, Messages.translate("route.stop.train.non.arrival"));

    private static final EnumValueMap<StopIssue> EMPTY_MAP = EnumValueMap.of(StopIssue.values());

    private int code;
    private String message;

    private StopIssue(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isIssue() {
        return this != NONE;
    }

    /**
     * Unknown codes give NONE. Being an instance method, this needs some constant to call it on,
     * but the result does not depend on which one.
     */
    public StopIssue forValue(int value) {
        return EMPTY_MAP.getOrDefault(value, NONE);
    }

    public int getValue() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
