/*
 * Flow control settings as bit-flag codes: bits 0 and 1 are RTS/CTS in and out, and bits 2 and 3
 * are Xon/Xoff in and out, with combined constants for both directions. Lookup by code or name
 * returns the shared constants, and the uses* checks compare identity against them.
 */
package nl.gallafen.communication.serial;

import app.util.ImmutableList2;
import app.util.LabeledValue;

/**
 * Setting for flow control of a serial port.
 */
public final class FlowControl extends LabeledValue {

	public static final FlowControl NONE = new FlowControl(0, "No flow control", "none");

	public static final FlowControl RTS_CTS_IN = new FlowControl(0x0001, "RTS/CTS in", "rtscts_in");
	public static final FlowControl RTS_CTS_OUT = new FlowControl(0x0002, "RTS/CTS out", "rtscts_out");
	public static final FlowControl RTS_CTS = new FlowControl(0x0003, "RTS/CTS", "rtscts");

	/**
	 * XON_XOFF (0x000C) is XON_XOFF_IN | XON_XOFF_OUT, like the RTS/CTS codes.
	 */
	public static final FlowControl XON_XOFF_IN = new FlowControl(0x0004, "Xon/Xoff in", "xonxoff_in");
	public static final FlowControl XON_XOFF_OUT = new FlowControl(0x0008, "Xon/Xoff out", "xonxoff_out");
	public static final FlowControl XON_XOFF = new FlowControl(0x000C, "Xon/Xoff", "xonxoff");

	/**
	 * An instance made through this public constructor with code 3 is not RTS_CTS for the uses*
	 * checks, which compare by reference.
	 */
	public FlowControl(int code, String label, String name) {
		super(code, label, name);
	}

	private static final ImmutableList2<FlowControl> ALL = ImmutableList2.of(NONE, RTS_CTS_IN, RTS_CTS_OUT, RTS_CTS,
			XON_XOFF_IN, XON_XOFF_OUT, XON_XOFF);

	/**
	 * Only exact codes match: 0x0005, RTS/CTS in plus Xon/Xoff in, has no constant and yields
	 * NONE.
	 */
	public static FlowControl fromValue(int code) {
		for (FlowControl fc : ALL) {
			if (fc.getCode() == code) {
				return fc;
			}
		}
		return NONE;
	}

	/**
	 * Compares name with each constant's getLabel() using case-sensitive equals, and returns
	 * defaultValue when none matches.
	 */
	public static FlowControl fromName(String name, FlowControl defaultValue) {
		for (FlowControl fc : ALL) {
			if (fc.getLabel().equals(name)) {
				return fc;
			}
		}
		return defaultValue;
	}

	public boolean usesRtsIn() {
		return this == RTS_CTS || this == RTS_CTS_IN;
	}

	public boolean usesRtsOut() {
		return this == RTS_CTS || this == RTS_CTS_OUT;
	}

	/**
	 * True for RTS/CTS in either direction or both.
	 */
	public boolean usesRts() {
		return this == RTS_CTS || this == RTS_CTS_IN || this == RTS_CTS_OUT;
	}

	public boolean usesXonIn() {
		return this == XON_XOFF || this == XON_XOFF_IN;
	}

	public boolean usesXonOut() {
		return this == XON_XOFF || this == XON_XOFF_OUT;
	}

	public boolean usesXon() {
		return this == XON_XOFF || this == XON_XOFF_IN || this == XON_XOFF_OUT;
	}
}
