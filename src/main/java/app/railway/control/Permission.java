/*
 * Allow or forbid marker with integer codes 0 and 1. Its label is translated from a key built from
 * the lower-cased constant name, giving permission.allow or permission.forbid.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;
import app.util.Messages;

public enum Permission implements IntValued<Permission>, LayoutMarker {
	ALLOW(0), FORBID(1);

	private static final EnumValueMap<Permission> LOOKUP = EnumValueMap.of(values());

	private final int code;
	private final String label;

	private Permission(int code) {
		this.code = code;
		this.label = Messages.translate("permission." + name().toLowerCase());
	}

	/**
	 * Get enumeration type of integer code.
	 * 
	 * @param code
	 *            - number
	 * @return enumeration type.
	 */
	@Override
	public Permission forValue(int code) {
		// An unknown code returns the receiver, so FORBID.forValue(7) yields FORBID.
		return LOOKUP.getOrDefault(code, this);
	}

	@Override
	public int getValue() {
		return code;
	}

	// Extra.

	public boolean isAllow() {
		return this == ALLOW;
	}

	// Object.

	@Override
	public String toString() {
		return label;
	}
}
