/*
 * Implements Transmitter for DCC by passing commands to a QueueingSink encoder, which builds
 * packets and enqueues them on a PacketGenerator. The queue methods first check that the protocol
 * is DCC, return false otherwise, and then forward address, CV and command to the matching encoder
 * method. transmit and transmitSlot instead drop packets already queued for an address. flushQueue
 * starts the generator thread, close interrupts it, and setEnabled switches emission on and off.
 */
package dcc.packet;

import app.control.DecoderProtocol;
import app.control.ErrorListener;
import app.control.LocSpeedInfo;
import app.control.ProtocolSet;
import app.control.Transmitter;
import app.railway.control.Address;
import app.railway.control.Address2;
import app.railway.control.BitVector;
import app.railway.control.ConfigurationCommand;
import app.railway.control.Controller;
import app.railway.control.Locomotive;
import train.net.protocol.Protocol;

/**
 * Queueing and broadcasting of DCC commands
 */
public final class DccSender implements Transmitter {

    private static final ProtocolSet protocols = ProtocolSet.of(DecoderProtocol.DCC);
    private final PacketGenerator generator;
    private final PacketEncoder     encoder;

    /* ------------------------------------------------------------ */

    private DccSender(final PacketGenerator generator, EncoderConfig config) {
        this.generator = generator;
        // The encoder gets this sender and the same generator, so the packets it builds go
        // straight into generator.enqueue and share the queues that clearAddress empties.
        this.encoder = new QueueingSink(this, config, generator);
    }


    public DccSender(PacketChannel channel, EncoderConfig config, ErrorListener errorHandler) {
        // The generator is created here, and its thread does not run until flushQueue.
        this(new PacketGenerator(channel, errorHandler), config);
    }

    /* ------------------------------------------------------------ */
    // Transmitter methods


    @Override
    public void sendBlock(LocSpeedInfo info, int steps) {
        // No protocol check is made here; the step mode comes from the decoder number held in
        // info.
        encoder.sendSpeedStep(info, steps);
    }

    @Override
    public void transmit(Locomotive loco) {
        // drop along all assigned addresses !
        if (isRelevant(loco.getController().getProtocol())) {
            // Assignments form a linked list followed through getNext until null; each address
            // loses its queued speed and function packets and its idle-repeat entry.
            for (Address a = loco.getAssignment(); a != null; a = a.getNext()) {
                generator.clearAddress(a.getValue());
            }
        }
    }


    @Override
    public void transmitWithOptions(Locomotive loco, int owner, BitVector auxSpeed, int skipMode) {
        // Arguments map by position: owner is the address, auxSpeed the new function bits and
        // skipMode the first bit index that sendChanges reads.
        encoder.sendChanges(loco, owner, auxSpeed, skipMode);
    }


    @Override
    public void transmitSlot(Protocol ps, int slotNum) {
        if (isRelevant(ps)) {
            generator.clearAddress(slotNum);
        }
    }


    public final boolean isRelevant(train.net.protocol.DecoderProtocol proto) {
        return proto.isDcc();
    }

    /**
     * Enqueues accessory position
     * @param ab protocol to check
     * @param address decoder address
     * @param position aspect index
     * @return true if command is for DCC, and thus will be enqueued
     */
    @Override
    public boolean queueAccessory(train.net.protocol.DecoderProtocol ab, int address, int position) {
        if (!isRelevant(ab)) {
            return false;
        }

        // position becomes the aspect value, of which newAspect keeps five bits.
        encoder.sendAspect(address, position);

        return true;
    }

    @Override
    public boolean queueAccessoryState(train.net.protocol.DecoderProtocol ab, Address2 address, boolean flag) {
        if (!isRelevant(ab)) {
            return false;
        }

        encoder.sendState(address, flag);
        return true;
    }


    public final boolean isRelevant(Protocol ps) {
        return ps.isDcc();
    }

    /**
     * Enqueues CV operation command
     * @param ps protocol to check
     * @param number decoder address
     * @param cv CV number
     * @param cmd command to encode
     * @return true if packet is queued
     */
    @Override
    public boolean queueSlot(Protocol ps, int number, int cv, ConfigurationCommand cmd) {

        if (!isRelevant(ps)) {
            return false;

        } else {
            // number is used as the mobile decoder address without the long-address tag.
            encoder.sendCvWrite(number, cv, cmd);
            return true;
        }
    }


    @Override
    public boolean queueBlock(Controller ctrl, train.net.protocol.DecoderProtocol ab, int number, int cv, ConfigurationCommand cmd) {

        if (!isRelevant(ab)) {
            return false;

        } else {
            // DEFAULT devices get the accessory CV form with 0x88 in the second byte, and ASPECT
            // devices the form with bit 0 set; other device types return false with nothing
            // queued.
            switch (ctrl.getDeviceType()) {

                case DEFAULT:
                    encoder.sendAccessoryCv(number, cv, cmd);
                    break;

                case ASPECT:
                    encoder.sendCvOp(number, cv, cmd);
                    break;

                default:
                    return false;
            }
        }
        return true;
    }

    @Override
    public void flushQueue() {
        // Starts the generator thread, and a second call would make Thread.start throw
        // IllegalThreadStateException.
        generator.start();
    }

    @Override
    public void close() {
    	// This only interrupts the thread; nothing in the queues is cleared.
    	generator.stop();
    }


    @Override
    public void setEnabled(boolean enabled) {
        // While disabled, the thread keeps looping and sleeps 6 ms per pass without sending.
        generator.setEnabled(enabled);
    }

}
