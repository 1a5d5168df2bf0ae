/*
 * Placeholder address with protocol NONE and constant values. DecoderMappings stores it to mark a
 * removed segment and compares it by identity, not by these values.
 */
package app.control;

import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;

final class NullDecoderStep implements ProtocolAddress {

    @Override
    public int getMaxAddress() {
        return 0;
    }

    @Override
    public int getSteps() {
        return 0;
    }

    @Override
    public AddressSkipMode getSkipMode() {
        return AddressSkipMode.NORMAL;
    }

    @Override
    public int getNumber() {
        return 0xF;
    }

    @Override
    public Protocol getProtocol() {
        return Protocol.NONE;
    }

    @Override
    public int getFlag() {
        return 1;
    }
}
