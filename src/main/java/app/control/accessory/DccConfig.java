package app.control.accessory;

import app.railway.control.Address2;
import train.net.protocol.DecoderProtocol;

/**
 * An address configuration object for a DCC decoder.
 */
public final class DccConfig implements AccessoryRequest {
  /**
   * The wrapped address supplies both the device number and the settings object. It is fixed at
   * construction.
   */
  private final Address2 address;

  public DccConfig(Address2 address) {
    this.address = address;
  }

  /**
   * Returns the device address.
   * @return the address from {@link Address2#getNumber()}
   * @see #getSettings()
   * @see AccessoryRequest#getAddress()
   */
  @Override
  public int getAddress() {
    // The number is read from the address object on every call and is not cached here.
    return address.getNumber();
  }

  /**
   * Returns the DCC settings.
   * @return the address object passed to the constructor
   */
  public Address2 getSettings() {
    return address;
  }

  /** {@inheritDoc}
   * @return the DCC protocol.
   */
  @Override
  public DecoderProtocol getProtocol() {
    // The other request accessors have no DCC meaning, so they return constants.
    return DecoderProtocol.DCC;
  }

  /**
   * {@inheritDoc}
   * <p>Has no meaning for a DCC decoder
   * and is always returned as <code>false</code>.
   * </p>
   */
  @Override
  public boolean isSet() {
    return false;
  }

  /**
   * {@inheritDoc}
   * <p>Has no meaning for a DCC decoder
   * and is always returned as <code>0</code>.
   * </p>
   */
  @Override
  public int getBitMask() {
    return 0;
  }

  /**
   * {@inheritDoc}
   * @return always <code>true</code>
   */
  @Override
  public boolean isActive() {
    return true;
  }

}
