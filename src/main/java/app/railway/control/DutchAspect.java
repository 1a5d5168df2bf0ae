/*
 * Maps each Dutch signal state to a shared Aspect and a display label. Every constant reports the
 * signal item type, the NS vehicle class and no channel mode. NONE is the default and the only
 * constant that isNone accepts. The NONE and ALL labels are translated, while the others are fixed
 * Dutch text.
 */
package app.railway.control;

import app.util.Messages;

/**
 * Aspects of the Dutch (NS) light signals.
 */
public enum DutchAspect implements Aspect2 {
	NONE(Aspect.stopUnknown(), Messages.translate("accessory.state.none")),

	RED(Aspect.permit(), "Rood"),

	GREEN(Aspect.clear(), "Groen"),

	YELLOW(Aspect.caution(), "Geel"),

	GREEN_FLASH(Aspect.shuntFlashFor(4), "Groen knipperend"),

	YELLOW_FLASH(Aspect.ofCautionFlash(4), "Geel knipperend"),

	ALL(Aspect.stopNone(), Messages.translate("accessory.state.all"));

	private final Aspect aspect;
	private final String label;

	DutchAspect(Aspect aspect, String label) {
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
		return VehicleClass.NS;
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
		// Identity check: only the same constant matches, never another system's state, even one
		// with the same value.
		return this == other;
	}

	@Override
	public boolean isValid() {
		// Every constant counts as valid, including NONE and ALL.
		return true;
	}

	@Override
	public String toString() {
		return label;
	}
}
