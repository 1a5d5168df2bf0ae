package app.railway.control;

import app.util.IntValued;
import app.util.Messages;

/**
 * List of available logical operators.
 */
public enum LogicalOperator implements IntValued<LogicalOperator> {
    OR(0), AND(1), XOR(2), NAND(3);

    private final int code;
    private final String label;

    LogicalOperator(final int code) {
        this.code = code;
        // The key is built from the lowercased name, so NAND reads "logical.operator.nand". It is
        // translated once, when the enum is initialised.
        label = Messages.translate("logical.operator." + name().toLowerCase());
    }

    public boolean isOr() {
        return this == OR;
    }

    public boolean isAnd() {
        return this == AND;
    }

    @Override
    public LogicalOperator forValue(final int value) {
        // A code equal to this constant's own returns this constant. Otherwise 0 gives OR, 2 XOR,
        // 3 NAND, and any other code gives AND.
        if (code == value) return this;
        if (OR.code == value) return OR;
        if (XOR.code == value) return XOR;
        if (NAND.code == value) return NAND;
        return AND;
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String toString() {
        return label;
    }

    public String getLabel() {
        return label;
    }

}
