/*
 * Base for serial devices that hands its settings to SerialDeviceBase with the port, baud rate and
 * flow control configuration keys.
 */
package app.control.session;

import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.SerialSettings;

public abstract class BaseSerialDevice extends SerialDeviceBase {
    protected BaseSerialDevice(SerialSettings settings) {
        super(settings,
                ConfigKey.PORT,
                ConfigKey.BAUDRATE,
                ConfigKey.FLOWCONTROL);
    }
}
