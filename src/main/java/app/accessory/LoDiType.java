/*
 * Module types keyed by a numeric value, each with a display label and a channel count. Lookups go
 * through a value map built from all constants. DEFAULT, with value 0 and 16 channels, covers
 * values that are not known.
 */
package app.accessory;

import app.util.EnumValueMap;
import app.util.IntValued;
import app.util.Messages;

public enum LoDiType implements IntValued<LoDiType>
{
	DEFAULT(0, Messages.translate("unknown"), 16),
	
	GBM8(49, "LoDi-8-GBM", 8),
	RM16(50, "LoDi-RM-16+", 16);

	//===============================================================================================================================================

	private static final EnumValueMap<LoDiType> BY_VALUE = EnumValueMap.of(LoDiType.values());

	//-----------------------------------------------------------------------------------------------------------------------------------------------
	
	public static LoDiType fromValue(int value)
	{
		// Unknown values map to DEFAULT, e.g. 51 gives the 16-channel default.
		return BY_VALUE.getOrDefault(value, DEFAULT);
	}
	
	//===============================================================================================================================================

	private final int value;
	private final String label;
	private final int channels;
	
	//===============================================================================================================================================
	
	private LoDiType(int value, String label, int channels)
	{
		this.value = value;
		this.label = label;
		this.channels = channels;
	}

	//===============================================================================================================================================
	
	@Override
	public LoDiType forValue(int code)
	{
		// Unlike fromValue, an unknown code falls back to the constant this is called on, e.g.
		// GBM8.forValue(7) returns GBM8.
		return BY_VALUE.getOrDefault(code, this);
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public int getValue()
	{
		return value;
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public String toString()
	{
		return label;
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------

	public int getChannels()
	{
		return channels;
	}
	
}
