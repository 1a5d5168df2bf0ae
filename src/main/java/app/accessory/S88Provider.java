/*
 * Device provider for feedback-only S88 hardware: each protocol session it creates is an
 * S88Controller bound back to this provider, and it accepts only control types that report
 * feedbacks.
 */
package app.accessory;

import app.control.BaseConnection;
import app.control.DecoderController;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.railway.control.ControlType;

public final class S88Provider extends DecoderController implements Device {   
    public S88Provider(BaseConnection serial) {
        super(serial);
    } 
    
    @Override
    protected ProtocolSession createInterface(StreamPair streamPair) {
        return new S88Controller(streamPair,this);
    }
    
    @Override
    public final boolean hasControlType(ControlType ct) {
        return ct.isFeedbacks();
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.S88C;
    }

}
