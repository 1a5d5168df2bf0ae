/*
 * Route selection strategies, each labelled by translating route.selection plus its lower-case
 * name, e.g. route.selection.length for LENGTH.
 */
package app.flow.path;

import app.util.Messages;

public enum RouteOrder {
	ORDER,
	RANDOM,
	LENGTH,
	DIRECTION,
	PATH,
	FIRST;

	private final String label;

	private RouteOrder() {
		this.label = Messages.translate("route.selection." + name().toLowerCase());
	}

	public boolean isByLength() {
		return this == LENGTH;
	}

	@Override
	public String toString() {
		return label;
	}

	public boolean isRandom() {
		return this == RANDOM;
	}
}
