/*
 * Routes each DccPacket given to accept to the owning RektorBooster's sendFrame and returns that
 * result.
 */
package app.accessory;

import dcc.packet.DccPacket;
import dcc.packet.PacketChannel;

class StatusFilter implements PacketChannel {

    StatusFilter(RektorBooster controller) {
        this.owner = controller;
    }

    final RektorBooster owner;

    @Override
    public boolean accept(DccPacket packet) {
        return owner.sendFrame(packet);
    }
}
