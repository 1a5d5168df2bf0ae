/*
 * Pairs one outstanding request with its reply. A caller sets the request, sends it and calls
 * waitForResponse, while the reading thread hands every incoming message to offerResponse. A
 * matching reply or an error message wakes the waiter; a stall message only updates the stall
 * flag. All state is guarded by this object's monitor, and setRequest or reset clears the previous
 * response, error and stall.
 */
package app.calnevan;

import static app.calnevan.MessageType.*;

public final class ResponseWaiter {
    /**
     * Null while idle, and then offerResponse consumes nothing.
     */
    private Message request;
    private Message response;
    /**
     * Set from an error message; once set, no further messages are consumed until the next
     * setRequest or reset.
     */
    private ErrorCode error;
    private boolean stall;

    private boolean matchesRequest(Message response)
    {
        MessageType type = response.getType();

        // Most requests are matched by reply type alone. CS_DRIVE, CS_BIN_STATE and CS_ACCESSORY
        // also need the same vid at 0, and CS_POM also compares the high byte at 0 and the byte at
        // 4. Requests not listed, such as SYS_ENABLE, never match.
        switch(request.getType()) {
            case BM_GET_RANGE:
                return type == BM_MULTIPLE;
            case BM_ADDR_GET_RANGE:
                return type == BM_ADDRESS;
            case BM_GET_CONFIDENCE:
                return type == BM_CONFIDENCE;
            case CS_SET_STATE:
                return type == CS_STATE;
            case CS_DRIVE:
            case CS_BIN_STATE:
                // Both request types expect CS_DRIVE_ACK, and the vid check keeps an ack carrying
                // another vid from being taken.
                return type == CS_DRIVE_ACK && request.getVidAt(0) == response.getVidAt(0);
            case CS_ACCESSORY:
                return type == CS_ACCESSORY_ACK && request.getVidAt(0) == response.getVidAt(0);
            case CS_POM:
                return type == CS_POM_ACK
                    && request.getHighByteAt(0) == response.getHighByteAt(0)
                    && request.getByteAt(4) == response.getByteAt(4);
            case CS_PROG:
                return type == CS_PROG_STATE;
            case ACCESSORY_SET:
            case ACCESSORY_GET:
                return type == ACCESSORY_STATE;
            case ACCESSORY_PARA_GET:
            case ACCESSORY_PARA_SET:
                return type == ACCESSORY_PARA;
            case LC_CONFIG_GET:
            case LC_CONFIG_SET:
                return type == LC_CONFIG;
            case LC_OUTPUT:
            case LC_PORT_QUERY:
                // Either LC_STAT or LC_NA ends the wait.
                return type == LC_STAT || type == LC_NA;
            case LC_KEY_QUERY:
                return type == LC_KEY;
            case LC_MACRO_HANDLE:
                return type == LC_MACRO_STATE;
            case LC_MACRO_GET:
            case LC_MACRO_SET:
                return type == LC_MACRO;
            case LC_MACRO_PARA_GET:
            case LC_MACRO_PARA_SET:
                return type == LC_MACRO_PARA;
            case BOOST_ON:
            case BOOST_OFF:
            case BOOST_QUERY:
                return type == BOOST_STAT;
            case SYS_GET_MAGIC:
                return type == SYS_MAGIC;
            case SYS_GET_P_VERSION:
                return type == SYS_P_VERSION;
            case SYS_GET_UNIQUE_ID:
                return type == SYS_UNIQUE_ID;
            case SYS_GET_SW_VERSION:
                return type == SYS_SW_VERSION;
            case SYS_PING:
                return type == SYS_PONG;
            case SYS_IDENTIFY:
                return type == SYS_IDENTIFY_STATE;
            case SYS_GET_ERROR:
                return type == SYS_ERROR;
            case GET_PKT_CAPACITY:
                return type == PKT_CAPACITY;
            case LOCAL_PING:
                return type == LOCAL_PONG;
            case FEATURE_GETALL:
                return type == FEATURE_COUNT;
            case FEATURE_GET:
            case FEATURE_SET:
                return type == FEATURE;
            case FEATURE_GETNEXT:
                return type == FEATURE || type == FEATURE_NA;
            case VENDOR_GET:
            case VENDOR_SET:
                return type == VENDOR;
            case STRING_GET:
            case STRING_SET:
                return type == STRING;
            case NODETAB_GETALL:
                return type == NODETAB_COUNT;
            case NODETAB_GETNEXT:
                return type == NODETAB || type == NODE_NA;
            default:
                return false;
        }
    }

    public synchronized Message waitForResponse(long ms) {
        // Waits at most once, so a timeout, interrupt or spurious wakeup returns null. An error
        // also returns null, with its cause in getError. A reply that arrived before this call
        // returns at once, and wait(0) waits with no limit.
        if (response == null && error == null) {
            try {
                wait(ms);
            }
            catch(InterruptedException ok) {
                Thread.currentThread().interrupt();
            }
        }
        return response;
    }

    public synchronized void reset()
    {
        this.request = null;
        this.response = null;
        this.error = null;
        this.stall = false;
    }

    /**
     * Offer the message for evaluation.
     * Method is SYNCHRONIZED.
     *
     * @param response the response message
     * @return true if message consumed, or false if message not relevant and not consumed
     */
    public synchronized boolean offerResponse(Message response) {
        // Only the first match or error is kept; every message after that returns false.
        if (request != null && this.response == null && error == null ) {
            if (matchesRequest(response)) {
                this.response = response;
                notify();
                return true;
            } else {
                MessageType type = response.getType();
                if (type.isError()) {
                    this.error = ErrorCode.fromCode(response.getByteAt(0));
                    notify();
                    return true;
                } else if (type.isStall()) {
                    // A stall does not notify, so the waiter keeps waiting; the flag is true when
                    // byte 0 is nonzero.
                    this.stall = response.getByteAt(0) != 0;
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized ErrorCode getError() {
        return error;
    }

    public synchronized void setRequest(Message request) {
        this.request = request;
        this.response = null;
        this.error = null;
        this.stall = false;
    }

    public synchronized boolean isStall() {
        return stall;
    }
}
