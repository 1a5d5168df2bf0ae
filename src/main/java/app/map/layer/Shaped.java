package app.map.layer;

import app.railway.control.NamedItem;

/** View component for UI representations of an {@link NamedItem} instance. */
public interface Shaped extends Comparable<Shaped> {

	/** @return The represented element. */
	public NamedItem getShape();

}
