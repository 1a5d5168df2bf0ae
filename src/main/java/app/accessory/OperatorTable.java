/*
 * Keeps the current operator list and finds the operator covering an address. The static helpers
 * derive an OperatorType from a bus number and, on bus 1, a type code. setOperators swaps in an
 * immutable copy, so a caller iterating getOperators works on one whole list.
 */
package app.accessory;

import app.util.ImmutableList2;

import java.util.Collection;

public final class OperatorTable {

    private ImmutableList2<Operator> operators = ImmutableList2.empty();

    /**
     * Only bus 1 looks at the code, and buses 2 and 4 have fixed types. For example, typeOf(3,
     * 0xE0) gives UNKNOWN.
     */
    public static OperatorType typeOf(int bus, int code) {
        switch (bus) {
        case 1:
            return typeOfCode(code);
        case 4:
            return OperatorType.SD_FL_32;
        case 2:
            return OperatorType.SD_FL_16;
        default:
            return OperatorType.UNKNOWN;
        }
    }

    private static OperatorType typeOfCode(int code) {
        switch (code) {
        case 0xE0:
            return OperatorType.WD_FWP_4;
        case 0xC0:
            return OperatorType.WD_FG_4;
        case 0x90:
            return OperatorType.WD_FW_4;
        case 0xA0:
            return OperatorType.WD_FS_2;
        case 0x82:
            return OperatorType.SD_FSM_2;
        case 0x81:
            return OperatorType.C_LED_4;
        default:
            return OperatorType.UNKNOWN;
        }
    }

    /**
     * Returns the operator for the specified address.
     * 
     * @param addr the address
     * @return the operator for the specified address or <code>null</code>, if the address is not covered
     */
    public Operator operatorAt(int addr) {
        // The first covering operator in list order wins. An operator at address 10 with 8 bits
        // covers addresses 17 and lower, but not 18.
        for (final Operator op: getOperators()) {
            if (op.covers(addr)) {
                return op;
            }
        }
        return null;
    }

    public ImmutableList2<Operator> getOperators() {
        return operators;
    }

    public synchronized void setOperators(Collection<Operator> operators) {
        this.operators = ImmutableList2.copyOf(operators);
    }

    @Override
    public String toString() {
        return "Operators=" + getOperators();
    }
}
