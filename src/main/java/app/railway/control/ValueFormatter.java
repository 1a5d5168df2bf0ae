/*
 * Lets an address chain choose how each int is written into a StringBuilder; DEFAULT writes plain
 * decimal.
 */
package app.railway.control;

/**
 * Writes one address value of an Address chain as text (Address.appendTo).
 */
public interface ValueFormatter {
	/**
	 * Writes the value in decimal.
	 */
	ValueFormatter DEFAULT = (sb, value) -> sb.append(value);

	void append(StringBuilder sb, int value);
}
