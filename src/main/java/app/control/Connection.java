package app.control;

import java.io.IOException;

/**
 * The interface to a connected control device.
 */
public interface Connection extends ControlInterface {

    // ----------------------------------------------------------------
    // Interface
    // ----------------------------------------------------------------

    /** Reports an exception which has occurred while communicating
     *  with the command device.
     *
     * @param e the exception being thrown while communicating with the device
     */
    void    onError(IOException e);

    /**
     * Returns the ProtocolSession this connection exposes as its outbox.
     */
    ProtocolSession     getOutbox();
}
