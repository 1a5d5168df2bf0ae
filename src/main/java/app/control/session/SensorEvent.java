/*
 * Immutable pair of a module number and its 16 contact bits from one sensor event entry; both
 * values are stored as given, with no range check.
 */
package app.control.session;

/**
 * One entry of the P50X sensor event list (XEvtSen): the number of the S88 module that changed and
 * the 16 contact bits it reports.
 */
final class SensorEvent {

    private final int module;
    private final int value;

    SensorEvent(int module, int value) {
        this.module = module;
        this.value = value;
    }

    int getModule() {
        return module;
    }

    int getValue() {
        return value;
    }
}
