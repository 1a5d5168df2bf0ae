/*
 * Handler kinds as coded by the device, each with a display label that toString returns.
 */
package app.accessory;

import app.util.Messages;

public enum HandlerType
{
	UNKNOWN(-1, "???"),
	
	TURNOUT(0, Messages.translate("turnout")),
	SIGNAL(1, Messages.translate("signal")),
	EFFECT(2, "Effect");

	//===============================================================================================================================================
	
	private static final HandlerType[] VALUES = values();
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	
	public static final HandlerType fromCode(int code)
	{
		// Indexes VALUES at code + 1, so the declaration order must match the codes: -1 gives
		// UNKNOWN, 0 TURNOUT and 2 EFFECT, while codes 3 and up fall back to UNKNOWN.
		return code + 1 < VALUES.length ? VALUES[code + 1] : UNKNOWN;
	}

	//===============================================================================================================================================
	
	private final int code;
	private final String label;
	
	//===============================================================================================================================================

	private HandlerType(int code, String label)
	{
		this.code = code;
		this.label = label;
	}

	//===============================================================================================================================================
	
	@Override
	public String toString()
	{
		return label;
	}
}
