/*
 * Enumerates alert conditions, each holding a fixed human-readable label.
 */
package app.control.session;

public enum AlertType {
    HOT("HOT!!"),
    HALTED("Halted"),
    INT_SHORT("Int. Short"),
    EXT_SHORT("Ext. Short"),
    PT_SHORT("Prog. Track Short"),
    RS_SHORT("Other Short"),
    RS232_OVERFLOW("RS232 Overflow"),
    MEMORY("Memory?");

    private final String description;

    private AlertType(String description) {
        this.description = description;
    }

    /**
     * Returns the label from the constant's declaration, e.g. "Prog. Track Short" for PT_SHORT.
     */
    public String getDescription() {
        return description;
    }
}
