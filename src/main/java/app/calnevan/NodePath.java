package app.calnevan;

/**
 * Path identifying a node by 4 bytes (child index starting with nearest node to root).
 * A node path thus identifies a node (device) with its child index relative to its parent.
 */
public final class NodePath implements Comparable<NodePath> {

    /** Cached root path and 1 byte length paths ([1, 31]) */
    private static final NodePath[] CACHE = new NodePath[1 << 5];
    static {
        // Paths are immutable, so cached instances can be shared. Index 0 is the root, and 1..31
        // are depth-1 paths.
        CACHE[0] = new NodePath(0, 0);
        for (int i = 1; i < CACHE.length; i++) {
            CACHE[i] = new NodePath(i, 1);
        }
    }
    /**
     * The root path.
     */
    public static final NodePath ROOT = CACHE[0];

    /** The bytes of the unsigned int path. */
    private final int bits;
    /** The depth of the path. */
    private final int depth;

    /**
     * Creates a path from its packed bytes and its depth.
     */
    private NodePath(int bits, int depth) {
        this.bits = bits;
        this.depth = depth;
    }

    /**
     * Creates a node address type from message buffer content.
     *
     * @param buffer the message buffer
     * @param offset the position of the path in the buffer
     *
     * @return the new path.
     */
    public static final NodePath fromBytes(byte[] buffer, int offset) {
        // A first byte of 0 means the root, whatever bytes follow.
        int bits = buffer[offset] & 0xFF;
        int l = 0;
        if (bits == 0) {
            return NodePath.ROOT;
        }
        // Bytes go in least significant first, nearest the root, and the first zero byte ends the
        // path. For example, 3, 7, 0 gives bits 0x0703 and depth 2. Four non-zero bytes need no
        // terminator.
        for (int i = 1; i < 4; i++) {
            int value = buffer[offset + i] & 0xFF;
            if (value != 0) {
                bits |=  value << (l += 8);
            } else {
                if ((i == 1) && (bits < CACHE.length)) {
                    return CACHE[bits];
                }
                return new NodePath(bits, i);
            }
        }
        return new NodePath(bits, 4);
    }


    /**
     * @return true if this path is a root path.
     */
    public boolean isRoot() {
        return this.bits == 0;
    }

    /**
     * @return the last byte in the path (or byte 0 if root path).
     */
    public int getLast() {
        if (depth == 0) {
            return 0;
        }
        return byteAt(depth - 1);
    }

    @Override
    public int compareTo(NodePath other) {
        // Shorter paths sort before longer ones with the same prefix, because missing levels read
        // as 0.
        for (int i = 0; i < 4; i++) {
            int a = byteAt(i);
            int b = other.byteAt(i);
            if (a != b) {
                return (a < b) ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Appends a path to the builder.
     *
     * @param builder the string builder to append to
     */
    public void appendTo(StringBuilder builder) {
        if (isRoot()) {
            builder.append("0");
            return;
        }
        for (int i = 0; i < 4; i++) {
            int value = byteAt(i);
            if (value == 0) {
                break;
            }
            if (i > 0) {
                builder.append('.');
            }
            builder.append(value);
        }
    }

    /**
     * Writes the path (0 terminated, so at least 1 byte).
     *
     * @return the number of bytes written
     */
    public int writeTo(byte[] buffer, int start) {
        int pos = start;
        int i = 0;
        // The root writes a single 0 and returns 1. Path 0x0703 writes 3, 7, 0 and returns 3. A
        // depth-4 path writes 4 bytes with no terminator, which agrees with getOffset().
        for (int bits = this.bits ; i < 4; i++) {
            buffer[pos++] = (byte) (bits & 0xFF);
            if (bits == 0) {
                break;
            }
            bits = bits >>> 8 & 0x00FFFFFF;
        }
        return pos - start;
    }

    /**
     * @param depth the depth of the path
     * @return the requested sub byte.
     */
    public int byteAt(int depth) {
        // The argument is a level index from 0 to 3, and levels beyond the depth read as 0.
        return bits >>> (depth << 3) & 0xFF;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        NodePath other = (NodePath) obj;
        // Only bits are compared, since the depth follows from where the first zero byte is.
        return bits == other.bits;
    }

    /**
     * @return the number of bytes to transmit
     */
    public int getOffset() {
        return (depth < 4) ? depth + 1 : 4;
    }

    @Override
    public int hashCode() {
        return bits;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        appendTo(builder);
        return builder.toString();
    }

    /**
     * @param childIndex the local sub node address relative to this path
     * @return the new path for given child index.
     */
    public NodePath child(int childIndex) {
        // Only the low 8 bits are used below depth 0. Index 0 returns this path unchanged.
        int b = childIndex & 0xFF;
        if (b == 0) {
            return this;  // This is the 'me'-path (or 'me of me')
        }
        if (depth == 0) {
            return (childIndex < CACHE.length) ? CACHE[childIndex] : new NodePath(childIndex, 1);
        }
        if (depth == 4) {
            throw new IllegalArgumentException("Node " + this + " cannot have more subs.");
        }
        // For example, path 3 (depth 1) with child 7 gives bits 0x0703 at depth 2.
        return new NodePath(bits | b << (depth << 3), depth + 1);
    }

    /**
     * @return the depth of this path.
     */
    public int getDepth() {
        return depth;
    }
}
