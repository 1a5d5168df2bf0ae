package app.accessory.feedback;

import app.accessory.mode.OutputType;
import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.railway.control.ControlType;
import train.net.protocol.ProtocolAddress;

/**
 * Settings for a feedback unit connection.
 */
public class DeviceSettings extends ChannelConfig
{
	private final OutputType config;

	public DeviceSettings(BaseConnection link, OutputType config)
	{
		super(link, 5);
		this.config = config;
	}

	@Override
	public ProtocolSession createInterface(StreamPair link)
	{
		return new AccessoryController(link, this);
	}

	/**
	 * Whether the track is a 3-rail track and thus whether we have to
	 * control the digital common.
	 * @param yes whether the track is 3-rail
	 */
	public void setDc3Rail(boolean yes)
	{
		// The last argument matches the default that isDc3Rail reads.
		setBoolValue(ConfigKey.DC_3RAIL, yes, false);
	}

	@Override
	public boolean hasControlType(ControlType type)
	{
		// Only feedback control is reported as supported.
		return type == ControlType.FEEDBACKS;
	}

	public void setInvertPolarity(boolean yes)
	{
		setBoolValue(ConfigKey.INVERT_POLARITY, yes, false);
	}

	@Override
	public int getSpeedCap(ProtocolAddress address)
	{
		// The same count is returned whatever the address.
		return 29;
	}

	/**
	 * Get the long address range offset.
	 * @return the offset
	 */
	public final int getLongAddressOffset()
	{
		// The default 0x80 must stay equal to the one passed in setLongAddressOffset.
		return getIntValue(ConfigKey.LONG_ADDRESS_OFFSET, 0x80);
	}

	/**
	 * Set flashing period of LEDs.
	 * @param period the flashing period
	 */
	public void setFlashPeriod(int period)
	{
		// The default 15 must stay equal to the one used in getFlashPeriod.
		setIntValue(ConfigKey.FLASH_PERIOD, period, 15);
	}

	/**
	 * Set the level of the High Frequency Injection (HFI)
	 * @param level the level to set
	 */
	public void setHfiLevel(int level)
	{
		// The default 11 must stay equal to the one used in getHfiLevel.
		setIntValue(ConfigKey.HFI_LEVEL, level, 11);
	}

	/**
	 * Set the long address range offset.
	 * @param offset the offset to set
	 */
	public final void setLongAddressOffset(int offset)
	{
		setIntValue(ConfigKey.LONG_ADDRESS_OFFSET, offset, 0x80);
	}

	/**
	 * Set the shunt acceleration. Default is zero.
	 * @param level the level to set
	 */
	public void setShuntAcceleration(int level)
	{
		// The default 0 must stay equal to the one used in getShuntAcceleration.
		setIntValue(ConfigKey.SHUNT_ACCELERATION, level, 0);
	}

	/**
	 * Get the flashing period of LEDs.
	 * @return the flashing period
	 */
	public int getFlashPeriod()
	{
		return getIntValue(ConfigKey.FLASH_PERIOD, 15);
	}

	/**
	 * Get the HFI level.
	 * Default is 11.
	 * @return the level
	 */
	public int getHfiLevel()
	{
		return getIntValue(ConfigKey.HFI_LEVEL, 11);
	}

	/**
	 * Get the shunt acceleration. Default is zero.
	 * @return the level
	 */
	public int getShuntAcceleration()
	{
		return getIntValue(ConfigKey.SHUNT_ACCELERATION, 0);
	}

	/**
	 * Whether the track is a 3-rail track and thus whether we have to
	 * control the digital common.
	 * @return whether the track is 3-rail
	 */
	public boolean isDc3Rail()
	{
		return getBoolValue(ConfigKey.DC_3RAIL, false);
	}

	/**
	 * Get the polarity. Is this in normal or inverted mode?.
	 * @return true if inverted.
	 */
	public boolean isInvertPolarity()
	{
		return getBoolValue(ConfigKey.INVERT_POLARITY, false);
	}
}
