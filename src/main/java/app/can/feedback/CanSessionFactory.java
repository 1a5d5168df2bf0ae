package app.can.feedback;

import app.control.BaseConnection;
import app.control.DecoderController;
import app.control.StreamPair;
import app.railway.control.ControlType;

/**
 * Connection to the Can-Pc module
 *
 */
public final class CanSessionFactory extends DecoderController {

    /**
     * Creates a new connection
     *
     * @param con the connection parameter
     */
    public CanSessionFactory(BaseConnection con) {
        super(con);
    }

    @Override
    public CanSession createInterface(StreamPair st) {
        // Each stream pair gets a new session, which uses this factory as its creator and error
        // listener.
        return new CanSession(st, this);
    }

    @Override
    public boolean hasControlType(ControlType t) {
        // Feedbacks are the only control type supported.
        return t == ControlType.FEEDBACKS;
    }

}
