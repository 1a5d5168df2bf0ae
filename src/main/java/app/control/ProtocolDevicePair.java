/*
 * Immutable pairing of a decoder protocol with a device address, used as a session marker. Both
 * fields are set once in the constructor.
 */
package app.control;

import app.railway.control.Address2;
import train.net.protocol.DecoderProtocol;

/**
 * Pair of protocol and device address.
 */
public final class ProtocolDevicePair implements SessionMarker {
    
    private final DecoderProtocol protocol;
    private final Address2 device;

    public ProtocolDevicePair(DecoderProtocol protocol, Address2 device) {
        this.protocol = protocol;
        this.device = device;
    }

    public Address2 getDevice() {
        return device;
    }

    public DecoderProtocol getProtocol() {
        return protocol;
    }

    @Override
    public String toString() {
        return protocol + " : " + device;
    }
}
