package app.control.modules;

import app.control.SessionMarker;
import train.net.protocol.DecoderProtocol;

/**
 * Immutable SessionMarker that records a device's count, bus ID, address and decoder protocol. All
 * four values are fixed by the constructor.
 */
final class DeviceRef implements SessionMarker {
    // ========== fields ==========
    
    private final int
        count, busId, address;
    private final DecoderProtocol
        protocol;
    
    
    // ========== constructor ==========
    
    public DeviceRef(int count, int busId, int address, DecoderProtocol protocol) {
        this.count = count;
        this.busId = busId;
        this.address = address;
        this.protocol = protocol;
    }
    
    
    // ========== methods ==========

    public int getCount() {
        return count;
    }

    public int getBusId() {
        return busId;
    }

    public int getAddress() {
        return address;
    }
    
    public DecoderProtocol getProtocol() {
        return protocol;
    }
}
