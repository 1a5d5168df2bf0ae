/*
 * Maps the integer codes 0, 1 and 2 to the MANUAL, SEMI and AUTOMATIC control modes. Each mode
 * carries a label that is translated when the enum is initialised and returned by toString.
 */
package app.railway.control;

import app.util.IntValued;
import app.util.Messages;

public enum ControlMode implements IntValued<ControlMode> {
    MANUAL(0, Messages.translate("vehicle.control.manual")), //$NON-NLS-1$

    SEMI(1, Messages.translate("vehicle.control.semi")), //$NON-NLS-1$

    AUTOMATIC(2, Messages.translate("vehicle.control.auto")); //$NON-NLS-1$

    // ==========================================================

    private int value;

    private String label;

    ControlMode(int val, String name) {
        value = val;
        label = name;
    }

    // ==========================================================

    public static ControlMode fromValue2(int val) {
        // Any code outside 0 to 2, such as -1 or 5, yields MANUAL.
        switch (val) {
        case 0:
            return MANUAL;

        case 1:
            return SEMI;

        case 2:
            return AUTOMATIC;

        default:
            return ControlMode.MANUAL;
        }
    }

    public boolean isAutomatic() {
        return (this == AUTOMATIC);
    }

    public boolean isManual() {
        return (this == MANUAL);
    }

    @Override
    public ControlMode forValue(int variant) {
        // Ignores the receiver and decodes through fromValue2, so every constant gives the same
        // answer for a given code.
        return fromValue2(variant);
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }
}
