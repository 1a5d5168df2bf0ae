/*
 * Packet encoder that hands each finished DCC packet to a MultiGenerator's enqueue instead of
 * sending it itself.
 */
package app.control;

import dcc.packet.DccPacket;
import dcc.packet.EncoderConfig;
import dcc.packet.PacketEncoder;

class GeneratorListener extends PacketEncoder {

    final ProtocolDispatcher owner;
    final MultiGenerator generator;

    GeneratorListener(ProtocolDispatcher protocolDispatcher, EncoderConfig encoderConfig, MultiGenerator generator) {
        super(encoderConfig);
        this.owner = protocolDispatcher;
        this.generator = generator;
    }

    @Override
    public void queue(DccPacket packet) {
        generator.enqueue(packet);
    }
}
