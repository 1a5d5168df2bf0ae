package app.control;

import app.worker.QueueItem;

/**
 * Message carrying a measuring flag for a device.
 */
public final class MeasuringMessage extends DeviceMessage {
    
    private final boolean measuring;

    public MeasuringMessage(int address, boolean measuring) {
        super(address);
        this.measuring = measuring;
    }
    
    @Override
    public void execute(ProtocolSession receiver) {
        // Receivers that are not ValueListeners ignore the message.
        if (receiver instanceof ValueListener) {
            ValueListener vl = (ValueListener) receiver;
            vl.onFlag(address, measuring);
        }
    }
    
    @Override
    protected final void describe(StringBuilder writer) {
        super.describe(writer);
        writer.append(", measuring=");
        writer.append(measuring);
    }
    
    /**
     * @param item queued item
     * @return true if the item is a measuring message for the same device
     */
    @Override
    public final boolean tryMerge(QueueItem item) {
        // A queued message for the same address matches whatever its flag, so a newer flag can
        // stand in for an older one.
        if (item instanceof MeasuringMessage) {
            MeasuringMessage other = (MeasuringMessage) item;
            return address == other.address;
        }
        return false;
    }
}
