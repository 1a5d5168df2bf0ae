/*
 * Fixed set of output drive modes; the constants carry no data or behavior.
 */
package app.railway.control;

/**
 * How an accessory output device drives its outputs (see AccessoryDeviceType).
 */
public enum DriverKind {
	NORMAL, INVERTED, PULSED, BINARY, SHARED
}
