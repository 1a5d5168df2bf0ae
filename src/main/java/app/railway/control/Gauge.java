/*
 * Lists the track gauges, each with a label translated once when the enum loads. overlaps decides
 * whether a vehicle's gauge fits a track's gauge, and DEFAULT fits every gauge.
 */
package app.railway.control;

import app.util.Messages;

/**
 * The track gauge of the layout and of its vehicles. DEFAULT stands for the layout's own gauge.
 */
public enum Gauge {
	DEFAULT(Messages.translate("gauge.default")),
	STANDARD(Messages.translate("gauge.standard")),
	N(Messages.translate("gauge.narrow"));

	private final String label;

	private Gauge(String label) {
		this.label = label;
	}

	/**
	 * Whether vehicles of the one gauge may run on track of the other: the same gauge, or DEFAULT
	 * (the layout's own gauge) on either side.
	 */
	public boolean overlaps(Gauge other) {
		// The test gives the same answer both ways round: STANDARD.overlaps(N) and
		// N.overlaps(STANDARD) are both false, and N.overlaps(DEFAULT) is true.
		return this == other || this == DEFAULT || other == DEFAULT;
	}

	@Override
	public String toString() {
		return label;
	}
}
