/*
 * Gives the system actions of an action list an integer code each and runs them on request. BEEP
 * sounds one beep through Beeper, and ALARM calls resume on the LayoutController it is given.
 * forValue turns a stored code back into a constant.
 */
package app.railway.control;

import app.util.Beeper;
import app.util.IntValued;

/**
 * The system action of an action list (the "system" element, its "action" attribute): a beep, or
 * the layout alarm (the route "SYSTEM_ALARM" if there is one, else repeated beeps).
 */
public enum Handler implements IntValued<Handler> {
    BEEP(0) {
        @Override
        public void apply(LayoutController layout) {
            Beeper.beepOnce();
        }
    },
    ALARM(1) {
        @Override
        public void apply(LayoutController layout) {
            layout.resume();
        }
    };

    private final int code;

    /**
     * The codes 0 and 1 are what getValue and forValue exchange, so changing them alters how
     * stored actions are read back.
     */
    private Handler(int code) {
        this.code = code;
    }

    public abstract void apply(LayoutController layout);

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public Handler forValue(int value) {
        for (Handler handler : values()) {
            if (handler.code == value) {
                return handler;
            }
        }
        // An unknown code gives back the constant forValue was called on, so the caller chooses
        // the fallback by choosing the receiver: BEEP.forValue(7) returns BEEP.
        return this;
    }
}
