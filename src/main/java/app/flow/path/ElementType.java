/*
 * Element kinds whose display text is translated once, when the enum loads, from
 * route.element.type keys.
 */
package app.flow.path;

import app.util.Messages;

public enum ElementType {
	BLOCK("block"),
	BLOCKS("blocks"),
	STATION("station");

	private final String label;

	ElementType(String key) {
		this.label = Messages.translate("route.element.type." + key);
	}

	@Override
	public String toString() {
		return label;
	}
}
