package app.control;

import app.control.station.Feedback;

/** An interface implemented by devices with feedback functionality to impart their
 *  current {@link Feedback} state.
 */
public interface StateHolder {
    /**
     * Imparts a new feedback state to a controller.
     *
     * @param state the new state value
     */
    void setState(Feedback state);
    /**
     * Returns the current feedback state of a controller.
     *
     * @return the current state value
     */
    Feedback getState();
}
