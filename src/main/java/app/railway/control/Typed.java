/*
 * Exposes element and value classes plus an enum-style ordinal.
 */
package app.railway.control;

public interface Typed {

	public Class<?> getElementType();

	public Class<?> getValueType();

	public int ordinal();
}
