/*
 * Keeps encoder settings (accessory offset, long address offset and accessory output inversion) as
 * configuration values with fixed defaults, and reports a speed cap of 29 for every address.
 */
package app.control;

import app.railway.control.Capabilities;
import app.railway.control.ProgrammingOperation;
import dcc.packet.EncoderConfig;
import train.net.protocol.ProtocolAddress;

public abstract class AbstractDecoderConfig extends DecoderController implements EncoderConfig {

  /**
   * The default set of supported service mode operations
   */
  protected static final Capabilities defaultConfig = Capabilities.createMainOps(1024, true,
      ProgrammingOperation.WRITE_BYTE, ProgrammingOperation.WRITE_BIT, ProgrammingOperation.READ_BYTE);

  protected AbstractDecoderConfig(BaseConnection iface) {
    super(iface);
  }

  @Override
  public final boolean isAccessoryOffset() {
    // Defaults to true when no value is stored, and the setter passes the same default.
    return getBoolValue(ConfigKey.ACCESSORY_OFFSET, true);
  }

  public final void setAccessoryOffset(boolean value) {
    setBoolValue(ConfigKey.ACCESSORY_OFFSET, value, true);
  }

  @Override
  public final int getLongAddress() {
    // Defaults to 128 when unset, and the setter passes the same default.
    return getIntValue(ConfigKey.LONG_ADDRESS_OFFSET, 128);
  }

  public final void setLongAddress(int value) {
    setIntValue(ConfigKey.LONG_ADDRESS_OFFSET, value, 128);
  }

  @Override
  public final boolean isInvertAccessoryOutput() {
    return getBoolValue(ConfigKey.INVERT_ACCESSORY_OUTPUT, false);
  }

  public final void setInvertAccessoryOutput(boolean value) {
    setBoolValue(ConfigKey.INVERT_ACCESSORY_OUTPUT, value, false);
  }

  @Override
  public int getSpeedCap(ProtocolAddress address) {
    // Returns 29 whatever the address or its protocol.
    return 29;
  }

}
