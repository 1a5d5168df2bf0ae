/*
 * Opcode table for the locomotive command set, with each constant holding its byte value between
 * 0x80 and 0xFE, plus UNKNOWN at -1. A 128-slot lookup table indexed by the low seven bits is
 * built once when the class loads.
 */
package app.control.session;

public enum LocoCommand {
    LOK(0x80),
    LOKX(0x81),

    LOKSTS(0x84),
    LOKCFG(0x85),
    LOKCFGSET(0x86),

    FUNC(0x88),
    FUNCX(0x89),
    FUNC34(0x8A),

    FUNCSTS(0x8C),
    FUNCXSTS(0x8D),
    FUNC34STS(0x8E),

    TRNT(0x90),
    TRNTX(0x91),
    TRNTFREE(0x93),

    TRNTSTS(0x94),
    TRNTGRP(0x95),

    SENSOR(0x98),
    SENSOFF(0x99),

    S88PGET(0x9C),
    S88PSET(0x9D),
    S88TIM(0x9E),
    S88CNT(0x9E),

    VER(0xA0),
    P50XCH(0xA1),
    STATUS(0xA2),
    SOGET(0xA4),

    HALT(0xA5),
    PWROFF(0xA6),
    PWRON(0xA7),

    CLKSET(0xC0),
    CLKGET(0xC0),

    NOP(0xC4),

    P50LEN1(0xC6),
    P50LEN2(0xC7),

    EVENT(0xC8),
    EVTLOK(0xC9),
    EVTTRN(0xCA),
    EVTSEN(0xCB),
    EVTIR(0xCC),
    EVTLN(0xCD),
    EVTPT(0xCE),
    EVTTKR(0xCF),
    EVTMEM(0xD0),

    DCC_PAWX(0xD8),
    DCC_PARX(0xD9),
    DCC_PDR(0xDA),
    DCC_PAR(0xDB),

    DCC_PD(0xDE),
    DCC_PA(0xDF),

    PT_STS(0xE0),
    PT_ON(0xE1),
    PT_OFF(0xE2),

    PT_DCCRR(0xEC),
    PT_DCCWR(0xED),
    PT_DCCRP(0xEE),
    PT_DCCWP(0xEF),
    PT_DCCRD(0xF0),
    PT_DCCWD(0xF1),
    PT_DCCRB(0xF2),
    PT_DCCWB(0xF3),

    PT_TERM(0xFE),
    UNKNOWN(-1);

    /**
     * The index is code & 0x7F, so 0x80 (LOK) lands in slot 0 and 0xFE (PT_TERM) in slot 0x7E.
     * Constants that share a code (S88TIM/S88CNT and CLKSET/CLKGET) write the same slot, so the
     * later-declared one holds it; empty slots get UNKNOWN.
     */
    private static final LocoCommand[] BY_CODE = new LocoCommand[128];
    private final int code;

    static {
        for (LocoCommand cmd : values())
            if (cmd.isValid())
                BY_CODE[cmd.code & 0x7f] = cmd;

        for (int i = 0; i < BY_CODE.length; i++)
            if (BY_CODE[i] == null)
                BY_CODE[i] = UNKNOWN;
    }

    LocoCommand(int code) {
        this.code = code;
    }

    /**
     * Only UNKNOWN, with code -1, is invalid, and that keeps it out of the table.
     */
    public boolean isValid() {
        return code >= 0;
    }

    public int getCode() {
        return code;
    }
}
