package app.control.modules;

import app.control.ErrorListener;
import app.control.StreamPair;
import app.message.bytes.BinaryMessage;

/**
 * Receives CAN messages from a stream pair and hands each one, unchanged, to the owning channel.
 */
class ResponseListener extends CanBusCommunicator {
    // ========== fields ==========
    
    final CentralStationChannel
        owner;
    
    
    // ========== constructor ==========
    
    ResponseListener(CentralStationChannel owner, StreamPair pair, ErrorListener errorListener) {
        super(pair, errorListener);
        
        this.owner = owner;
    }
    
    
    // ========== methods ==========
    
    @Override
    protected void handleMessage(CanMessage message) {
        dispatch(message);
    }
    
    /**
     * Protected, so that subclasses can change where responses go while handleMessage stays the
     * same.
     */
    protected void dispatch(CanMessage response) {
        owner.dispatch(response);
    }
}
