package app.railway.control;

/**
 * Home indicator state.
 */
public enum HomeState {
    NONE,
    HOME,
    HOMED,
    WARNING,
    WARNINGD,
    SHUNT,
    /** Both home and warning are active. */
    ALL;

    /**
     * WARNINGD and ALL also count as an active warning; NONE and SHUNT activate neither indicator.
     */
    public boolean isWarningActive() {
        return this == WARNING || this == WARNINGD || this == ALL;
    }

    public boolean isHomeActive() {
        return this == HOME || this == HOMED || this == ALL;
    }

}
