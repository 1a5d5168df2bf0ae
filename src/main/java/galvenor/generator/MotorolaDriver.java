/*
 * Adapts the Transmitter calls to the Motorola generator. Speed, function and accessory requests
 * become MotorolaState values through an EventDispatcher that feeds the generator's queues, while
 * transmit and transmitSlot drop queued states. flushQueue starts the generator thread, close
 * interrupts it, and setEnabled toggles whether it sends.
 */
package galvenor.generator;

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
import train.net.protocol.DecoderProtocol;
import train.net.protocol.ProtocolChecks;
import train.net.protocol.Protocol;

public final class MotorolaDriver implements Transmitter
{
    private static final ProtocolSet SUPPORTED = ProtocolSet.of(app.control.DecoderProtocol.MOTOROLA);

    private final MotorolaGenerator generator;

    private final EventDispatcher listener;

    private MotorolaDriver(MotorolaGenerator generator)
    {
        this.generator = generator;
        // The dispatcher forwards every emitted state into this same generator.
        this.listener = new ForwardingListener(this, generator);
    }

    public MotorolaDriver(Connection connection, ErrorListener errorHandler)
    {
        this(new MotorolaGenerator(connection, errorHandler));
    }

    @Override public void sendBlock(LocSpeedInfo info, int idx)
    {
        this.listener.emitSpeed(info, idx);
    }

    @Override public void transmit(Locomotive loco)
    {
        if (supportsProtocol(loco.getController().getProtocol())) {
            // Walks the assignment chain until getNext returns null, dropping queued states for
            // each address value.
            for (Address address = loco.getAssignment(); address != null; address = address.getNext()) {
                this.generator.remove(address.getValue());
            }
        }
    }

    @Override public void transmitWithOptions(Locomotive loco, int address,
        BitVector functions, int index)
    {
        // The address argument becomes the dispatcher's index, and index becomes its diffCode.
        this.listener.emitFunctions(loco, address, functions, index);
    }

    @Override public void transmitSlot(Protocol event, int slot)
    {
        // Motorola and master events both clear the slot.
        if (supportsEvent(event)) {
            this.generator.remove(slot);
        }
    }

    public final boolean supportsProtocol(ProtocolChecks protocol)
    {
        return protocol.isMotorola();
    }

    @Override public boolean queueAccessory(DecoderProtocol event, int address, int value)
    {
        // Raw accessory values are never queued here.
        return false;
    }

    @Override public boolean queueAccessoryState(DecoderProtocol event, Address2 address,
        boolean enable)
    {
        // Non-Motorola protocols get false, and nothing is emitted.
        if (!supportsProtocol(event)) {
            return false;
        }

        this.listener.emitDirection(address, enable);
        return true;
    }

    public final boolean supportsEvent(Protocol event)
    {
        return event.isMotorola() || event.isMaster();
    }

    @Override public boolean queueSlot(Protocol event, int index, int value, ConfigurationCommand command)
    {
        // Slot and block configuration commands are not handled; queueBlock returns false as well.
        return false;
    }

    @Override public boolean queueBlock(Controller controller, DecoderProtocol event, int index, int value,
        ConfigurationCommand command)
    {
        return false;
    }

    @Override public void flushQueue()
    {
        // Thread.start may run only once, so a second call throws IllegalThreadStateException.
        this.generator.start();
    }

    @Override public void close()
    {
        // Only interrupts; the loop ends at its next check, and the thread can't be started again.
        this.generator.stop();
    }

    @Override public void setEnabled(boolean enable)
    {
        // While disabled, the loop sleeps 5 ms per pass and added states stay queued.
        this.generator.setRunning(enable);
    }
}
