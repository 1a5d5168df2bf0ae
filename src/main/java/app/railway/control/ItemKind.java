/*
 * Enum with one constant whose toString gives a label translated when the enum is initialised.
 */
package app.railway.control;

import app.util.Messages;

public enum ItemKind {

	OTHER(Messages.translate("item.other"));

	private final String label;

	private ItemKind(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}

}
