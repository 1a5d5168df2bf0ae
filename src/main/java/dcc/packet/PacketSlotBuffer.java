/*
 * A SlotTable of PacketSlot entries; PacketGenerator uses a circular 32-slot one as its repeating
 * idle source.
 */
package dcc.packet;

import app.control.SlotTable;

public final class PacketSlotBuffer extends SlotTable<DccPacket, PacketSlot> {

    public PacketSlotBuffer(int count, boolean circular) {
        super(new PacketSlot[count], circular);
    }

    @Override
    protected final PacketSlot createSlot(int number) {
        return new PacketSlot(number);
    }


}
