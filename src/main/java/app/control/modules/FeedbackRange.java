/*
 * Describes one block of feedback contacts on a device: bus type, device address, global base
 * address, and the local offset and count of the block.
 */
package app.control.modules;

import app.util.TextFormatter;

public final class FeedbackRange {
    // ========== nested definitions ==========
    
    public static enum BusType {
        S88,
        S88N,
        LINKS88,
        BUS;
    }
    
    
    // ========== fields ==========
    
    public final BusType type;
    public final int address, baseAddress;
    public final int offset, count;
    
    public FeedbackRange(BusType type, int address, int baseAddress, int offset, int count) {
        this.type = type;
        this.address = address;
        this.baseAddress = baseAddress;
        this.offset = offset;
        this.count = count;
    }
    
    
    // ========== methods ==========
    
    public boolean isBus() {
        return type == BusType.BUS;
    }
    
    public boolean containsAddress(int address) {
        // Local addresses are 1-based within the block; offset 0 with count 16 covers 1 to 16, and
        // 0 is outside.
        return (offset < address) && (address <= offset + count);
    }
    
    public boolean isS88Type() {
        BusType type = this.type;
        
        // Every S88 bus counts (plain S88, LINKS88 and S88N); only BUS does not.
        return (type == BusType.S88) || (type == BusType.LINKS88) || (type == BusType.S88N);
    }
    
    @Override
    public String toString() {
        return TextFormatter.toHexLong(address, 2, "ID=#")
                + ", base=" + baseAddress
                + ", offset=" + offset + ", count=" + count;
    }
}
