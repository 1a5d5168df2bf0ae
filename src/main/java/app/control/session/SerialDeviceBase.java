/*
 * Common base for serial station devices that passes its serial settings and exposed config keys
 * straight to SerialConnection.
 */
package app.control.session;

import app.control.SerialConnection;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.SerialSettings;

public abstract class SerialDeviceBase extends SerialConnection {
    public SerialDeviceBase(SerialSettings channel, ConfigKey... keys) {
        super(channel, keys);
    }
}
