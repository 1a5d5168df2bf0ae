package app.railway.control;

public final class TaskLink {

    /** The  source. */
    private final TaskHolder holder;

    /** The state. */
    private final AccessoryState next;

    /**
     * Instantiates a new object link.
     * 
     * @param holder the source
     * @param state the state
     */
    public TaskLink(TaskHolder holder, AccessoryState state) {
        this.holder = holder;
        next = state;
    }

    /**
     * @return the source
     */
    public TaskHolder getHolder() {
        return holder;
    }

    /**
     * @return the state
     */
    public AccessoryState getTarget() {
        return next;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || TaskLink.class != obj.getClass()) {
            return false;
        }
        TaskLink other = (TaskLink) obj;
        // The holder and the state are compared by identity.
        if (holder != other.holder || next != other.next) {
            return false;
        }
        return true;
    }

    /**
     * Both the holder and the state must be non-null, since both hashes are XOR-combined.
     */
    public int hashCode() {
        return holder.hashCode() ^ next.hashCode();
    }

    public String toString() {
        return holder.getName() + " -> " + next;
    }
}
