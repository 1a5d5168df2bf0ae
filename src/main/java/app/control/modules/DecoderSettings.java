/*
 * Controller settings that report only the FEEDBACKS control type, open a FeedbackDecoder session
 * over a stream pair, and read and write three config values: the event interval (default 250),
 * the transmission interval (default 0) and the reset-loc-direction flag (default true).
 * FeedbackDecoder reads all three in its constructor, so changes take effect only for sessions
 * created afterwards.
 */
package app.control.modules;

import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.DecoderController;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.railway.control.ControlType;
import train.net.protocol.MotorolaAddress;
import train.net.protocol.ProtocolAddress;

public final class DecoderSettings extends DecoderController {

    public DecoderSettings(BaseConnection connection) {
        super(connection);
    }

    @Override
    public int getIndexFor(ProtocolAddress address) {
        // The comparison is by reference: only the exact C90X_ADDRESS object yields its own
        // number, and every other address, even an equal one, yields 14.
        return address == MotorolaAddress.C90X_ADDRESS ? address.getNumber() : 14;
    }

    @Override
    public ProtocolSession createInterface(StreamPair streams) {
        return new FeedbackDecoder(streams, this);
    }

    public void setEventInterval(int interval) {
        this.setIntValue(ConfigKey.EVENT_INTERVAL, interval, 250);
    }

    @Override
    public boolean hasControlType(ControlType type) {
        return type == ControlType.FEEDBACKS;
    }

    public void setTransmissionInterval(int interval) {
        this.setIntValue(ConfigKey.TRANSMISSION_INTERVAL, interval, 0);
    }

    @Override
    public int getSpeedCap(ProtocolAddress address) {
        return 5;
    }

    /**
     * Returns the event interval, not a listener; FeedbackDecoder uses it as the feedback timer
     * period, and a value of 0 or less leaves the timer uncreated.
     */
    public int getListener() {
        return this.getIntValue(ConfigKey.EVENT_INTERVAL, 250);
    }

    /**
     * Returns the transmission interval; FeedbackDecoder passes it to DecoderStream as the minimum
     * gap in milliseconds between writes.
     */
    public int getCurrentState() {
        return this.getIntValue(ConfigKey.TRANSMISSION_INTERVAL, 0);
    }

    public boolean isResetLocDirection() {
        return this.getBoolValue(ConfigKey.RESET_LOC_DIRECTION, true);
    }
}
