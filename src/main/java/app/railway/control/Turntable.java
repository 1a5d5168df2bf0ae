/*
 * Declares a turntable with its spec, current and second positions, length, feedback and track
 * data; rotateTurntable reads the slot count from getSpec and steps getState.
 */
package app.railway.control;

/**
 * Turntable-specific interface
 */
public interface Turntable extends Indication {
    TurntablePosition getState();

    int getLength();

    void setSpec(TurntableTrack layout);

    void setIndex(int i);

    void setPosition(int distance);

    void addFeedback(RollingStock feedback);

    void setTrackDataValue(DecoderProtocol value);

    RollingStock getFeedback();

    DecoderProtocol getTrackData();
    TurntableTrack getSpec();

    TurntablePosition getPosition2();
}
