package app.control.modules;

/**
 * Maps the numeric type codes of station devices to named constants, each with a display label.
 * fromCode scans the constants in declaration order and returns UNKNOWN for any code it does not
 * find.
 */
public enum StationType {
    // ---------- values ----------
    
    UNKNOWN(-1, ""),
    GFP(0, "GFP"),
    GB(0x10, "GleisBox"),
    ADAPTER6021(0x20, "Adapter 6021"),
    MS2(0x30, "Mobile Station 2"),
    LINKS88(0x40, "LinkS88"),
    GFP3(0x50, "GFP3"),
    SOFTWARE(0xeeee, "PC Software"),
    CS_GUI(0xffff, "CS-GUI");
    
    
    // ---------- fields ----------
    
    private static final StationType[]
        ALL = values();
    
    private final int
        code;
    
    private final String
        label;
    
    
    // ---------- constructor ----------
    
    private StationType(int code, String label) {
        this.code = code;
        this.label = label;
    }
    
    
    // ---------- implementation ----------
    
    public static StationType fromCode(int code) {
        for (StationType item: ALL) {
            if (item.getCode() == code)
                return item;
        }
        
        // Unlisted codes map to UNKNOWN, and so does -1, which is UNKNOWN's own code.
        return UNKNOWN;
    }
    
    
    // ---------- getter / setter ----------

    public int getCode() {
        return code;
    }
}
