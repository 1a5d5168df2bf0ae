/*
 * Names four memory access kinds, each carrying a fixed integer code from 0 to 3.
 */
package app.calnevan;

public enum MemoryAccess {
    READ_BLOCK(0),
    READ_BYTE(1),
    WRITE_BIT(2),
    WRITE_BYTE(3);

    private final int code;

    private MemoryAccess(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
