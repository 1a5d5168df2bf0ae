package app.accessory.feedback;

import app.control.SessionMarker;

/**
 * Holds the module, opcode, number and period of a module command.
 */
public class ModuleCommand implements SessionMarker {
    private final int module;
    private final PM32Opcode opcode;
    private final int number;
    private final int period;

    /**
     * All four values are fixed here and never change. The opcode is not checked, but toString
     * calls name() on it, so a null opcode fails only when the command is printed.
     */
    public ModuleCommand(int module, PM32Opcode opcode, int number, int period) {
        this.module = module;
        this.opcode = opcode;
        this.number = number;
        this.period = period;
    }

    public int getModule() {
        return module;
    }

    public int getNumber() {
        return number;
    }

    public PM32Opcode getOpcode() {
        return opcode;
    }

    /**
     * Returns the period used by this setting.
     *
     * @return  The period.
     */
    public int getPeriod() {
        return period;
    }

    @Override
    public String toString() {
        return "Module=" + module + ", opcode=" + opcode.name() +
                ", number" + number + ", period=" + period;
    }

}
