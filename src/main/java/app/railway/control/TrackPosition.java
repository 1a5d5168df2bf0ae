/*
 * Immutable position made of a TrackType and an index. Index 0 always maps to one of two shared
 * start constants, and other indexes get a new instance. Equality needs both the type and the
 * index to match.
 */
package app.railway.control;

public final class TrackPosition {
    public static final TrackPosition SERVICE_START = new TrackPosition(TrackType.SERVICE, 0);
    public static final TrackPosition MAIN_START = new TrackPosition(TrackType.MAIN, 0);

    private final TrackType type;
    private final int index;

    private TrackPosition(TrackType type, int index) {
        this.type = type;
        this.index = index;
    }

    public static TrackPosition of(TrackType type, int index) {
        if (index == 0) {
            // Any type that is not MAIN gets SERVICE_START, so of(SERVICE, 0) and of(MAIN, 0)
            // return the constants.
            return type.isMain() ? MAIN_START : SERVICE_START;
        } else {
            return new TrackPosition(type, index);
        }
    }

    public int getIndex() {
        return this.index;
    }

    public boolean sameIndexAs(TrackPosition other) {
        // Compares only the index, so positions on different track types can match here.
        return this.index == other.index;
    }

    public TrackType getType() {
        return this.type;
    }

    public boolean isFirst() {
        return this.index == 0;
    }

    public boolean isMain() {
        return this.type.isMain();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || TrackPosition.class != obj.getClass()) {
            return false;
        }
        TrackPosition other = (TrackPosition) obj;
        return this.type == other.type && this.index == other.index;
    }

    public int hashCode() {
        return this.type.hashCode() ^ this.index;
    }

    public String toString() {
        return "Register(" + this.index + ") on " + this.type;
    }
}
