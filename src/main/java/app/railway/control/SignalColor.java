/*
 * Names the two outputs of an accessory decoder address, and isOn tells which of them switches on.
 */
package app.railway.control;

/**
 * The two outputs of an accessory decoder address: GREEN (even output, straight) and RED (odd
 * output, diverging/on). See OutputValue.getColor.
 */
public enum SignalColor {
	GREEN, RED;

	/**
	 * RED is the output that switches on.
	 */
	public boolean isOn() {
		return this == RED;
	}
}
