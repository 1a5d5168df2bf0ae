package dcc.packet;

import app.control.SlotType;

/**
 * DCC packet type
 */
public enum PacketType implements SlotType {

    /**
     * isFunction and getSlotNumber rely on F0_F4 to F21_F28 having the consecutive codes 4 to 8.
     * Reordering or renumbering breaks both.
     */
    UNKNOWN(0), IDLE(1), RESET(2), SPEED(3), F0_F4(4), F5_F8(5), F9_F12(6), F13_F20(7), F21_F28(8), BINARY(9), STATE(10), ASPECT(11), CV(12);

    /* ---------------------------------------------- fields */

    private final int code;

    /* ---------------------------------------------- constructor */

    PacketType(int code) {
        this.code = code;
    }


    /* ---------------------------------------------- interface routines */

    @Override
    public boolean isSwitchable() {
        return this == SPEED;
    }


    /**
     * @return true for CV packets
     */
    public boolean isCv() {
        return this == CV;
    }


    /**
     * @return true for function group and binary function packets
     */
    public boolean isFunction() {
        return code >= F0_F4.code && code <= F21_F28.code
                || this == BINARY;
    }

    /**
     * Whether packet is an accessory state or aspect packet
     * @return true for STATE and ASPECT
     */
    @Override
    public boolean isFeedbackEnabled() {
        return this == STATE || this == ASPECT;
    }


    public boolean hasDataBytes() {
        // false for BINARY makes the generator repeat binary packets only by queued copies, never
        // through the idle buffer.
        return this != UNKNOWN && this != BINARY;
    }

    /**
     * @return index of the function group (0 for F0-F4 up to 4 for F21-F28), -1 otherwise
     */
    @Override
    public int getSlotNumber() {
        return code >= F0_F4.code && code <= F21_F28.code ? code - F0_F4.code : -1;
    }
}
