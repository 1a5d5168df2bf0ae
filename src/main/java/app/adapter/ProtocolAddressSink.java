package app.adapter;

import train.net.protocol.ProtocolAddress;

class ProtocolAddressSink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    ProtocolAddressSink(ItemWriter target) {
        this.target = target;
    }

    /**
     * Anything but a ProtocolAddress fails the cast; null reaches the writer unchanged.
     */
    @Override
    public void write(Object value) {
        this.target.writeProtocolAddress((ProtocolAddress)value);
    }
}
