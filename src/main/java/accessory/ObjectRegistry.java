/*
 * Contract for items that expose an EnumBitSet of options, read and replaced as a whole.
 */
package accessory;

import app.util.EnumBitSet;
import app.util.NamedValue;

/**
 * An item that carries a set of options of enum type E.
 */
public interface ObjectRegistry<E extends NamedValue<E>> {
	EnumBitSet<E> getOptions();

	void setOptions(EnumBitSet<E> options);
}
