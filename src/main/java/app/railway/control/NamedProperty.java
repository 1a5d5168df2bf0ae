/*
 * A Typed property that reports whether it is the name property or the id property.
 */
package app.railway.control;

public interface NamedProperty extends Typed {
	boolean isName();
	boolean isId();
}
