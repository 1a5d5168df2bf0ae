/*
 * Lists car types, each carrying a label that is translated once when the enum initializes and
 * returned by toString; predicates group the types, with ambulance, police and fire counted as
 * emergency types.
 */
package app.railway.control;

import app.util.Messages;

public enum CarType2 implements Named {

    DEFAULT(Messages.translate("car.type.default")),
    TRUCK(Messages.translate("car.type.truck")),
    BUS(Messages.translate("car.type.bus")),
    GARBAGE(Messages.translate("car.type.garbage")),
    AMBULANCE(Messages.translate("car.type.ambulance")),
    POLICE(Messages.translate("car.type.police")),
    FIRE(Messages.translate("car.type.fire")),
    ;
    private final String label;

    CarType2(String lang) {
        label = lang;
    }

    public boolean isBus() {
        return this == BUS;
    }

    public boolean isTruck() {
        return this == TRUCK;
    }

    public boolean isEmergency() {
        return this == AMBULANCE || this == POLICE || this == FIRE;
    }

    /**
     * Every constant counts as valid.
     */
    public boolean isValid() {
        return true;
    }

    public String toString() {
        return label;
    }

}
