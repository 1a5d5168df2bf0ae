package app.control.station;

import app.control.ErrorListener;
import app.control.StreamPair;
import app.message.bytes.BinaryMessage;

/**
 * Helper class to listen for incoming feedback events.
 * <p>
 * The implementation forwards all events to the parent {@link CommandStation}
 * that handles them.
 * </p>
 * 
 */
class FeedbackListener extends Dsi2Client {
    final CommandStation commandStation;

    FeedbackListener(final CommandStation commandStation, final StreamPair pair, final ErrorListener handler) {
        super(pair, handler);
        this.commandStation = commandStation;
    }

    @Override
    protected void onFeedbackEvent(BinaryMessage message) {
        // Every feedback message is assumed to be a Dsi2Message; any other type throws
        // ClassCastException.
        forwardFeedback((Dsi2Message) message);
    }

    /**
     * All events go straight to the command station, on the listener's own thread.
     */
    protected void forwardFeedback(final Dsi2Message message) {
        commandStation.handleResponse(message);
    }

}
