/*
 * Station policy for feedback hardware that claims only the FEEDBACKS control type, opens each
 * session as a NameListRequest over the given streams, and derives a vehicle speed cap from the
 * address protocol.
 */
package app.control.session;

import app.control.BaseConnection;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.command.text.NameListRequest;
import app.railway.control.ControlType;
import train.net.protocol.ProtocolAddress;

/**
 * Controlling the feedback components.
 *
 */
public final class FeedbackPolicy extends BaseStation {
    public FeedbackPolicy(BaseConnection connection) {
        super(connection, true);
    }

    @Override
    public ProtocolSession createInterface(StreamPair streams) {
        return new NameListRequest(streams, this);
    }

    @Override
    public boolean hasControlType(ControlType type) {
        return type == ControlType.FEEDBACKS;
    }

    @Override
    public int getSpeedCap(ProtocolAddress address) {
        if (address.getProtocol().isDcc()) {
            // DCC gets 29 when getCurrentState() is true, else 17; other protocols get 5.
            return getCurrentState()? 29 : 17;
        }

        return 5;
    }
}
