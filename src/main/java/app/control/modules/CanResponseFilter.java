package app.control.modules;

/** Conditions for a blocking call. */
public interface CanResponseFilter {

    /**
     * Accepts a message as the next awaited reply.
     */
    public boolean isMatch(CanMessage message);

    /**
     * True stops collecting after this message.
     */
    public boolean isFinal(CanMessage message);

    /**
     * Decides whether the message goes into the result.
     */
    public boolean isCollected(CanMessage message);

}
