package app.railway.control;

/**
 * Receives change notifications carrying the affected segment.
 */
public interface Observer {
    /**
     * Called with the changed segment.
     *
     * @param o The segment.
     */
    void update(Segment o);

}
