package app.control.accessory;

import train.net.protocol.DecoderProtocol;

/**
 * An address configuration object for a single Selectrix port.
 */
public final class SelectrixConfig implements AccessoryRequest {
  /**
   * The AccessoryRequest accessors carry Selectrix meanings here. isSet() returns extraChannels,
   * getBitMask() returns the channel count, and isActive() returns whether the port is polled.
   */
  private final boolean extraChannels;
  private final boolean polled;
  private final int channelCount;
  private final int address;

  /**
   * Values are stored as given, without range checks.
   */
  public SelectrixConfig(int address, int channelCount, boolean extraChannels, boolean polled) {
    this.address = address;
    this.channelCount = channelCount;
    this.extraChannels = extraChannels;
    this.polled = polled;
  }

  /**
   * Returns the base address.
   * @return the address
   */
  @Override
  public int getAddress() {
    return address;
  }

  /** {@inheritDoc}
   * @return the Selectrix protocol.
   */
  @Override
  public DecoderProtocol getProtocol() {
    return DecoderProtocol.SELECTRIX;
  }

  /**
   * {@inheritDoc}
   * @return the extra channels flag
   */
  @Override
  public boolean isSet() {
    return extraChannels;
  }

  /** {@inheritDoc}
   * @return the channel count
   */
  @Override
  public int getBitMask() {
    return channelCount;
  }

  /**
   * {@inheritDoc}
   * @return whether the device is polled
   */
  @Override
  public boolean isActive() {
    return polled;
  }

}
