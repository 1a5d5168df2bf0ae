/*
 * Marks a route element as none, start, finish or both, each labelled by a translated route.marker
 * key; FINISH_START counts as both a start and a finish.
 */
package app.flow.path;

import app.util.Messages;

public enum RouteMarker {
	NONE,
	START,
	FINISH,
	FINISH_START("finish.start");

	private final String label;

	private RouteMarker() {
		label = Messages.translate("route.marker." + name().toLowerCase());
	}

	/**
	 * Explicit suffix, since the lower-case name would give finish_start.
	 */
	private RouteMarker(String suffix) {
		label = Messages.translate("route.marker." + suffix);
	}

	public boolean isStart() {
		return this == START || this == FINISH_START;
	}

	public boolean isNone() {
		return this == NONE;
	}

	@Override
	public String toString() {
		return label;
	}

	public boolean isFinish() {
		return this == FINISH || this == FINISH_START;
	}
}
