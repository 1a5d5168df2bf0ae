package app.adapter;

import train.net.protocol.Address;

class ProtocolAddressSink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    ProtocolAddressSink(ItemWriter target) {
        this.target = target;
    }

    /**
     * Anything but a decoder Address fails the cast; null reaches the writer unchanged.
     */
    @Override
    public void write(Object value) {
        this.target.writeDecoderAddress((Address)value);
    }
}
