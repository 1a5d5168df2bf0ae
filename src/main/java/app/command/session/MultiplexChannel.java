/*
 * Holds one station multiplex channel. The base item keeps the channel number and vehicle address
 * that LocSession reads, while mode and step count appear only in toString.
 */
package app.command.session;

import app.control.AddressedItem;

public final class MultiplexChannel extends AddressedItem<MultiplexChannel> {

    private final int mode;
    private final int stepCount;

    public MultiplexChannel(int number, int address, int mode, int stepCount) {
        super(number, address);
        this.mode = mode;
        this.stepCount = stepCount;
    }

    @Override
    public String toString() {
        return describe("Channel") + ", mode=" + mode + ", stepCount=" + stepCount;
    }
}
