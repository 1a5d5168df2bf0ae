package app.accessory;

import app.control.ErrorListener;
import app.control.StreamPair;

/**
 * A RequestSender that passes its responses on to the owning device.
 */
class DeviceRequester extends RequestSender {

    /**
     * Receives every packet passed to handleResponse.
     */
    final DeviceBase owner;

    /**
     * Creates a new device requester with given send and receive streams.
     * 
     * @param owner the owning device
     * @param streams the channel for communication
     * @param handler the error listener for error handling
     * @param retryInterval the retry interval in milliseconds
     */
    DeviceRequester(
        DeviceBase owner,
        StreamPair streams, ErrorListener handler, int retryInterval) {
        super(streams, handler, retryInterval);
        this.owner = owner;
    }

    /**
     * Forwards each packet unchanged to the owning device, without filtering by type or command.
     */
    @Override
    protected void handleMessage(Packet response) {
        owner.sendGameEvent(response);
    }

}
