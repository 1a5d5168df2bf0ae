/*
 * Holds one loco record as the station reports it, built only through create from an address, a
 * flags byte and function data. create decodes the flags as follows: bits 0 and 1 give the step
 * count through LocoCodec.stepsFromCode, bit 2 the function permission, bit 3 the protocol flag
 * kept in forward, and bit 6 the light state. Flags 0x0D give 28 steps, functions allowed and
 * forward true.
 */
package galvenor.command;

public class LocoAddress {
    private final int address;

    private final int speedSteps;

    /**
     * True if the Motorola flag is set.
     */
    private final boolean forward;

    private final boolean lightOn;

    private final boolean functionsAllowed;
    private final int functionData;

    private LocoAddress(int address, int speedSteps, boolean forward, boolean lightOn,
        boolean functionsAllowed, int fnData) {
        this.address = address;
        this.speedSteps = speedSteps;
        this.forward = forward;
        this.lightOn = lightOn;
        this.functionsAllowed = functionsAllowed;
        this.functionData = fnData;
    }

    public final static LocoAddress create(int address, int flags, int fData) {
        boolean forward = (flags & 0b1000) != 0;
        int speedSteps = LocoCodec.stepsFromCode(flags & 0b11);

        return new LocoAddress(address, speedSteps, forward, (flags & 0b0100_0000) != 0,
            (flags & 0b100) != 0, fData);
    }

    public int getAddress() {
        return address;
    }

    public int getFunctionData() {
        return functionData;
    }

    public int getSpeedSteps() {
        return speedSteps;
    }

    public boolean isFunctionsAllowed() {
        return functionsAllowed;
    }

    public boolean isForward() {
        return forward;
    }
}
