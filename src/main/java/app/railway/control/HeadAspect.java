/*
 * Lists the Hl light-signal aspects, each with a shared Aspect and a label; only NONE and ALL have
 * translated labels. Every constant reports the DR_HL vehicle class, no channel mode and the
 * SIGNAL item type, and getValue returns the Aspect's raw code. Many constants share a factory
 * call, so a raw code does not identify one aspect, while matches does by identity.
 */
package app.railway.control;

import app.util.Messages;

/**
 * Aspects of the DR Hl light signals (with Hp 0, Ke and the Hl speed indicators), as
 * app.render.layout.HeadLampSignal and SimpleHeadSignal draw them.
 */
public enum HeadAspect implements Aspect2 {
	NONE(Aspect.stopUnknown(), Messages.translate("accessory.state.none")),
	/**
	 * HP0, HL13 and HL13E all use Aspect.permit() and so share one raw code.
	 */
	HP0(Aspect.permit(), "Hp 0"),
	HL13(Aspect.permit(), "Hl 13"),
	HL13E(Aspect.permit(), "Hl 13 (E)"),
	HL13_RA12(Aspect.shunt(), "Hl 13 + Ra 12"),
	HL13_ZS1(Aspect.restrictedFlash(), "Hl 13 + Zs 1"),
	KE(Aspect.shuntDim(), "Ke"),
	HL1(Aspect.clear(), "Hl 1"),
	/**
	 * The flash argument is chosen per constant: HL2 and HL5 use 10, HL3A and HL6A use 4, HL3B and
	 * HL6B use 6. The HL_40, HL_60 and HL_100 caution flashes repeat 4, 6 and 10.
	 */
	HL2(Aspect.shuntFlashFor(10), "Hl 2"),
	HL3A(Aspect.shuntFlashFor(4), "Hl 3a"),
	HL3B(Aspect.shuntFlashFor(6), "Hl 3b"),
	HL4(Aspect.clear(), "Hl 4"),
	HL5(Aspect.shuntFlashFor(10), "Hl 5"),
	HL6A(Aspect.shuntFlashFor(4), "Hl 6a"),
	HL6B(Aspect.shuntFlashFor(6), "Hl 6b"),
	HL7(Aspect.caution(), "Hl 7"),
	HL10(Aspect.caution(), "Hl 10"),
	HL_40(Aspect.ofCautionFlash(4), "Hl 40"),
	HL_60(Aspect.ofCautionFlash(6), "Hl 60"),
	HL_100(Aspect.ofCautionFlash(10), "Hl 100"),
	ALL(Aspect.stopNone(), Messages.translate("accessory.state.all"));

	private final Aspect aspect;
	private final String label;

	HeadAspect(Aspect aspect, String label) {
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
		return VehicleClass.DR_HL;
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
		return aspect.getRaw();
	}

	@Override
	public boolean matches(StateValue other) {
		// Identity decides, since HL1 and HL4, for example, have equal raw codes.
		return this == other;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public String toString() {
		return label;
	}
}
