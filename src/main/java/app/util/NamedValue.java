/*
 * Adds a name to IntValued; an enum implementing it gets name() from java.lang.Enum.
 */
package app.util;

public interface NamedValue<T extends NamedValue<T>> extends IntValued<T> {
    String name();
}
