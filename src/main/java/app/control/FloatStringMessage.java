/*
 * Queued message that passes a device address, a float value and a name to a session that
 * implements ValueListener; other sessions ignore it.
 */
package app.control;

import app.worker.QueueItem;

/**
 * Message carrying a named float value for a device.
 */
public final class FloatStringMessage extends DeviceMessage {

    private final float value;
    private final String name;

    public FloatStringMessage(int address, float value, String name) {
        super(address);
        this.value = value;
        this.name = name;
    }

    @Override
    public void execute(ProtocolSession channel) {
        if (channel instanceof ValueListener) {
            ValueListener l = (ValueListener) channel;
            // The boolean result of onValue is not used.
            l.onValue(address, value, name);
        }
    }

    @Override
    protected final void describe(StringBuilder sb) {
        super.describe(sb);
        sb.append(", value=");
        sb.append(value);
        sb.append(", name=");
        sb.append(name);
    }

    @Override
    public final boolean tryMerge(QueueItem item) {
        if (item instanceof FloatStringMessage) {
            FloatStringMessage cmd = (FloatStringMessage) item;
            // Only the address is compared, so a message for the same device counts as mergeable
            // even if its value or name differs.
            return address == cmd.address;
        }
        return false;
    }
}
