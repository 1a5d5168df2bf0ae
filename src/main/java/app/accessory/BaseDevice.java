package app.accessory;

import app.control.DatagramConnection;

/**
 * A datagram connection for LoDi devices.
 */
public abstract class BaseDevice extends DatagramConnection {

    /**
     * Creates a new device connection.
     */
    public BaseDevice() {
        // All LoDi connections share these settings, including the PacketEncoder length prefix.
        super(1024, new PacketEncoder(), "", 11092, 0, 2000);
    }
}
