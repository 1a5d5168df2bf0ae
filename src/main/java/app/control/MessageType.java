package app.control;

/**
 * Type of a message.
 */
public enum MessageType {

    /**
     * Unknown type.
     */
    UNKNOWN,
    /**
     * Request message.
     */
    REQUEST,
    /**
     * Reply message.
     */
    REPLY,
    /**
     * General event message.
     */
    EVENT;

    /**
     * Test if this is a reply code.
     * 
     * @return true if this the reply code
     */
    public boolean isReply() {
        // Only REPLY counts; EVENT and UNKNOWN do not.
        return this == REPLY;
    }
}
