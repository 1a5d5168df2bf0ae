/*
 * CodedValue that also carries a display label, fixed at construction and read back through
 * getLabel.
 */
package app.util;

public class LabeledValue extends CodedValue {
    protected final String label;

    protected LabeledValue(int code, String name, String label) {
        super(code, name);
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }
}
