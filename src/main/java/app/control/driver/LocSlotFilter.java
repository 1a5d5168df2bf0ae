/*
 * Selects loc-database replies: accepts holds only for a LOC_DATABASE message with marker 0xe0 and
 * word 0xffff, the empty-entry form; matches holds for markers 0xe0 to 0xe7 whose word is not
 * 0xfff.
 */
package app.control.driver;

class LocSlotFilter implements MessageFilter {
    final LocDatabaseSync owner;

    LocSlotFilter(LocDatabaseSync sync) {
        owner = sync;
    }

    @Override
    public boolean accepts(XpressNetMessage msg) {
        return msg.getOpcode() == Opcode.LOC_DATABASE &&
                msg.getDataByteAt(1) == 0xe0 &&
                msg.getDataWordAt(2) == 0xffff;
    }

    @Override
    public boolean matches(XpressNetMessage msg) {
        return msg.getOpcode() == Opcode.LOC_DATABASE &&
                (msg.getDataByteAt(1) & 0xf8) == 0xe0 &&
                msg.getDataWordAt(2) != 0xfff;
    }
}
