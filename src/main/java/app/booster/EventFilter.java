/*
 * Packet channel that hands each DCC packet to the booster manager's retrying send and returns
 * that call's result.
 */
package app.booster;

import dcc.packet.DccPacket;
import dcc.packet.PacketChannel;

class EventFilter implements PacketChannel {

    final BoosterManager manager;

    EventFilter(BoosterManager man) {
        super();
        manager = man;
    }

    @Override
    public boolean accept(DccPacket data) {
        return manager.sendWithRetry(data);
    }

}
