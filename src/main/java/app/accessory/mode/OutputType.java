package app.accessory.mode;

/**
 * Kind of output system a feedback unit connection drives; DeviceSettings keeps the one it was
 * made for.
 */
public enum OutputType
{
	/** A Dinamo system (PM32, OM32, OC32 modules). */
	DINAMO,
	/** A UCCI system (OM32 and OC32 modules through the UCCI). */
	UCCI
}
