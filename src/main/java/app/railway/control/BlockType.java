/*
 * Enumerates block types with translated labels and predicates that group them, for example
 * turntable-like or movable types. NONE is the only type that RouteType's isValid rejects.
 */
package app.railway.control;

import app.util.Messages;

/**
 * List of block types.
 */
public enum BlockType implements RouteType {
    NONE(Messages.translate("block.type.unknown")),
    STATION(Messages.translate("block.type.station")),
    FREE(Messages.translate("block.type.free")),
    SHUNT(Messages.translate("block.type.shunt")),
    SIDING(Messages.translate("block.type.siding")),
    TURNTABLE(Messages.translate("block.type.turntable")),
    TRANSFER_TABLE(Messages.translate("block.type.transfer.table"));

    private final String label;

    BlockType(String label) {
        this.label = label;
    }

    public boolean isShunt() {
        return this == SHUNT;
    }

    public boolean isStation() {
        return this == STATION;
    }

    /**
     * Covers both table types, while isTurntable below matches TURNTABLE alone.
     */
    public boolean isTurntableLike() {
        return this == TURNTABLE || this == TRANSFER_TABLE;
    }

    public boolean isFree() {
        return this == FREE;
    }

    public boolean isTurntable() {
        return this == TURNTABLE;
    }

    public boolean isMovable() {
        // SHUNT and both table types count as movable; STATION, FREE, SIDING and NONE do not.
        return this == SHUNT || this == TURNTABLE || this == TRANSFER_TABLE;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public boolean isValid() {
        // Only NONE, the unknown type, is invalid.
        return this != NONE;
    }

}
