/*
 * A MessageBuffer of DccPacket with room for five packets, identified by the given id.
 */
package dcc.packet;

import app.control.MessageBuffer;

/**
 * Having multiple packets concurrently
 */
public final class PacketSlot extends MessageBuffer<DccPacket> {

    public PacketSlot(int id) {
        super(id, new DccPacket[5]);
    }

    @Override
    public String toString() {
        return "DCC slot: " + getId();
    }
}
