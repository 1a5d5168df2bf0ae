package app.accessory;

/**
 * Bits sets how many addresses an operator of the type spans. The label is what toString returns.
 */
public enum OperatorType {

    UNKNOWN("?", 8, 8), 
    WD_FWP_4("4-WD-ACP", 4, 8), 
    WD_FW_4("4-WD-AC", 4, 8), 
    WD_FG_4("4-WD-DC", 4, 8), 
    WD_FS_2("2-WD-FS", 2, 8), 
    SD_FSM_2("2-SD-FSM", 2, 8), 
    SD_FL_16("16-SD-FL", 16, 16), 
    SD_FL_32("32-SD-FL", 32, 32), 
    /**
     * Reordering these constants changes how Operator.compareTo sorts operators with the same bus
     * and index.
     */
    C_LED_4("4-C-LED", 1, 4);

    private final String label;

    private final int ports;
    
    private final int bits;

    private OperatorType(String label, int ports, int bits) {
        this.label = label;
        this.ports = ports;
        this.bits = bits;
    }
    
    /**
     * Returns the number of bits for this operator type.
     * 
     * @return the number of bits for this operator type
     */
    public int getBits() {
        return bits;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Returns the label of the operator type.
     * 
     * @return the label of the operator type
     */
    public String getLabel() {
        return label;
    }
}
