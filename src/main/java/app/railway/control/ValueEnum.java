/*
 * Adds no members; it only binds NamedValue to its own self type.
 */
package app.railway.control;

import app.util.NamedValue;

public interface ValueEnum<T extends ValueEnum<T>> extends NamedValue<T> {
}
