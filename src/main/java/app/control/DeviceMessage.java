package app.control;

/**
 * Message addressed to a device by its number.
 */
public abstract class DeviceMessage extends SessionTask {
    protected final int address;

    protected DeviceMessage(int address) {
        this.address = address;
    }

    @Override
    protected void describe(StringBuilder entry) {
        // Output starts on a new line; subclasses append their fields after this.
        entry.append("\nDevice: ");
        entry.append(address);
    }
}
