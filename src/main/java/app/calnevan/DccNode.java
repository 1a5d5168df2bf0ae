/*
 * Serial device at 19200 baud with two stop bits, no parity and RTS/CTS flow control. Its
 * responses go to a VersionConfig created for this node, and the same instance is returned on
 * every call.
 */
package app.calnevan;

import app.control.DeviceType;
import app.control.session.BaseSerialDevice;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;

/**
 * Model OpenDCC
 *
 */
public final class DccNode extends BaseSerialDevice {

  private final VersionConfig config = new VersionConfig(this);
  
  public DccNode() {
    super(SerialSettings.createWithParity(BaudRate.BAUD_19200, StopBits.TWO_BITS, Parity.NONE, FlowControl.RTS_CTS));
  }
  
  @Override
  public DeviceType getType() {
    return DeviceType.OPEN_DCC;
  }

  @Override
  public VersionConfig getResponseHandler() {
    return config;
  }

}
