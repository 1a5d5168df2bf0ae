/*
 * An immutable value holding a module number, an offset and a count, with equality over all three
 * fields.
 */
package app.convert;

/**
 * A range of entries in a module, given by offset and count
 */
public final class ModuleRange {

    // mandatory parameters
    private final int module, offset, count;

    public ModuleRange(int module, int offset, int count) {
        this.module = module;
        this.offset = offset;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public int getModule() {
        return module;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != ModuleRange.class) {
            return false;
        }
        ModuleRange range = (ModuleRange) obj;
        return this.module == range.module
                && this.offset == range.offset
                && this.count == range.count;
    }

    @Override
    public int hashCode() {
        // XORs only module and offset. This stays consistent with equals but leaves count out.
        // Module 1 with offset 2 and module 2 with offset 1 both hash to 3.
        int result = 0;
        result ^= module;
        result ^= offset;
        return result;
    }

    @Override
    public String toString() {
        // For example, "Module 1, offset=0, count=8".
        return "Module " + module + ", offset=" + offset + ", count=" + count;
    }

}
