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

	@Override
	public String toString() {
		return label;
	}
}
