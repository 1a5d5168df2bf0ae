package dcc.packet;

/**
 * Encoder feeding the packets it builds to the packet generator
 */
class QueueingSink extends PacketEncoder {


    final DccSender owner;
    final PacketGenerator generator;


    QueueingSink(DccSender owner,  EncoderConfig config, final PacketGenerator generator) {
        super(config);
        this.owner = owner;
        this.generator = generator;
    }

    /**
     * Passes every built packet to the generator, which chooses the queue from the packet's type.
     */
    @Override
    public void queue(DccPacket packet) {
        generator.enqueue(packet);
    }

}
