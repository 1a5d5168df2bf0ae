/*
 * Names the lamp colours a light signal can have, each with a label translated once when the enum
 * loads and returned by toString.
 */
package app.railway.control;

import app.util.Messages;

/**
 * The colour of a light signal's lamp (LayoutProperty.COLOR); yellow unless set.
 */
public enum LedColor {
	YELLOW(Messages.translate("led.color.yellow")),
	RED(Messages.translate("led.color.red")),
	GREEN(Messages.translate("led.color.green")),
	BLUE(Messages.translate("led.color.blue")),
	WHITE(Messages.translate("led.color.white"));

	private final String label;

	private LedColor(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
