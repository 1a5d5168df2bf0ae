/*
 * A serial RMX device fixed at 115200 baud, two stop bits, no parity and no flow control. It
 * creates its protocol with network mode off, so its sessions use RmxStandardHandler and rmx.mode
 * defaults to 1.
 */
package app.command.session;

import app.control.DeviceType;
import app.control.accessory.SerialController;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;

/** Serial connection for the RMX protocol.
 **/

public final class RmxSerialConnection extends SerialController implements RmxDevice {

    private final RmxProtocol protocol;

    public RmxSerialConnection()  {

        // ConfigKey here comes from the serial library and names the port, baud rate and flow
        // control settings.
        super(SerialSettings.createWithParity(BaudRate.BAUD_115200, StopBits.TWO_BITS, Parity.NONE, FlowControl.NONE), ConfigKey.PORT,
                ConfigKey.BAUDRATE, ConfigKey.FLOWCONTROL);
        protocol = new RmxProtocol(this, false);
    }

    @Override
    public RmxProtocol getResponseHandler() {
        return protocol;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RMX;
    }
}
