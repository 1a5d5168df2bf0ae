/*
 * Serial parity modes with codes 0 to 4; NativeSerial passes the code to the native library.
 */
package nl.gallafen.communication.serial;

import app.util.ImmutableList2;
import app.util.LabeledValue;

public final class Parity extends LabeledValue {

	public static final Parity NONE = new Parity(0x0000, "None", "none");
	public static final Parity ODD = new Parity(0x0001, "Odd", "odd");
	public static final Parity EVEN = new Parity(0x0002, "Even", "even");
	public static final Parity MARK = new Parity(0x0003, "Mark", "mark");
	public static final Parity SPACE = new Parity(0x0004, "Space", "space");

	private Parity(int code, String label, String name) {
		super(code, label, name);
	}

	private static final ImmutableList2<Parity> ALL = ImmutableList2.of(NONE, ODD, EVEN, MARK, SPACE);

	/**
	 * Unknown codes fall back to NONE; for example, fromValue(7) returns NONE.
	 */
	public static Parity fromValue(int code) {
		for (Parity p : ALL) {
			if (p.getCode() == code) {
				return p;
			}
		}
		return NONE;
	}

	/**
	 * Case-sensitive match against each constant's getLabel(); with no match, returns
	 * defaultValue.
	 */
	public static Parity fromName(String name, Parity defaultValue) {
		for (Parity fc : ALL) {
			if (fc.getLabel().equals(name)) {
				return fc;
			}
		}
		return defaultValue;
	}
}
