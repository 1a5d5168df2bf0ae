/*
 * Serial XpressNet port preset to 19200 baud with RTS/CTS flow control, exposing port, baud rate
 * and flow control as settings. Its response handler is a LocSettings bound to this port, whose
 * createInterface yields LocDatabaseSync sessions.
 */
package app.control.driver;

import app.control.DeviceType;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.SerialSettings;

public final class MobasBsController extends XpressNetSerialPort {
    private final LocSettings settings = new LocSettings(this);

    public MobasBsController() {
        super(SerialSettings.createWithDefaults(BaudRate.BAUD_19200, FlowControl.RTS_CTS),
                ConfigKey.PORT, ConfigKey.BAUDRATE, ConfigKey.FLOWCONTROL);
    }

    @Override
    public LocSettings getResponseHandler() {
        return settings;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.MOBASBS;
    }
}
