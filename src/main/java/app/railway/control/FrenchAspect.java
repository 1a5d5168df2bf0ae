/*
 * Maps each French signal state to a shared Aspect and a display label. Every constant reports the
 * signal item type, the SNCF vehicle class and no channel mode. NONE is the default and the only
 * constant that isNone accepts. Only the NONE and ALL labels are translated.
 */
package app.railway.control;

import app.util.Messages;

/**
 * Aspects of the French (SNCF) light signals.
 */
public enum FrenchAspect implements Aspect2 {
	NONE(Aspect.stopUnknown(), Messages.translate("accessory.state.none")),

	C(Aspect.permit(), "Carré"),

	S(Aspect.restricted(), "Sémaphore"),

	A(Aspect.caution(), "Avertissement"),

	VL(Aspect.clear(), "Voie libre"),

	R(Aspect.shuntFlashFor(3), "Ralentissement 30"),

	RR(Aspect.ofCautionFlash(3), "Rappel de ralentissement 30"),

	M(Aspect.shunt(), "Manoeuvre"),

	ALL(Aspect.stopNone(), Messages.translate("accessory.state.all"));

	private final Aspect aspect;
	private final String label;

	FrenchAspect(Aspect aspect, String label) {
		this.aspect = aspect;
		this.label = label;
	}

	@Override
	public Aspect getAspect() {
		return aspect;
	}

	@Override
	public Aspect2 getDefault() {
		return NONE;
	}

	@Override
	public ChannelMode getChannelMode() {
		return ChannelMode.NONE;
	}

	@Override
	public VehicleClass getVehicleClass() {
		return VehicleClass.SNCF;
	}

	@Override
	public boolean isNone() {
		return this == NONE;
	}

	@Override
	public ItemType getType() {
		return ItemType.SIGNAL;
	}

	@Override
	public int getValue() {
		// As in the other signal systems, the value is the raw code of the aspect.
		return aspect.getRaw();
	}

	@Override
	public boolean matches(StateValue other) {
		// Identity check: only this very constant matches, never an aspect of another signal
		// system.
		return this == other;
	}

	@Override
	public boolean isValid() {
		// No French state is rejected, so NONE and ALL pass as valid.
		return true;
	}

	@Override
	public String toString() {
		return label;
	}
}
