/*
 * Lists the German light-signal aspects with their shared Aspect and label; only NONE and ALL have
 * translated labels. Several constants are built from the same Aspect factory, so getValue, which
 * returns the raw code, does not identify a constant. Identity in matches does. Every constant
 * reports DB_KS as its vehicle class, no channel mode and the SIGNAL item type. The Signal enum
 * picks subsets of these in its per-type aspect lists.
 */
package app.railway.control;

import app.util.Messages;

/**
 * Aspects of the German (DB) light signals: Hp and H/V and Ks main and distant aspects with the Zs and Sh additions.
 */
public enum GermanAspect implements Aspect2 {
	NONE(Aspect.stopUnknown(), Messages.translate("accessory.state.none")),

	HP0(Aspect.permit(), "Hp 0"),

	HP1(Aspect.clear(), "Hp 1"),

	/**
	 * The argument passed to shuntFlashFor and ofCautionFlash is chosen per constant: HP2 and VR2
	 * use 4, and the Zs 3 entries further down use 6.
	 */
	HP2(Aspect.shuntFlashFor(4), "Hp 2"),

	SH0(Aspect.permit(), "Sh 0"),

	SH1(Aspect.shunt(), "Sh 1"),

	VR0(Aspect.caution(), "Vr 0"),

	VR1(Aspect.permitFlash(), "Vr 1"),

	VR2(Aspect.ofCautionFlash(4), "Vr 2"),

	/**
	 * HP0_SH1 is built exactly like SH1 (Aspect.shunt()), and HP0_ZS1 exactly like HP0_ZS7, so
	 * each pair gives the same getValue.
	 */
	HP0_SH1(Aspect.shunt(), "Hp 0 + Sh 1"),

	HP0_ZS1(Aspect.restrictedFlash(), "Hp 0 + Zs 1"),

	HP0_ZS7(Aspect.restrictedFlash(), "Hp 0 + Zs 7"),

	KE(Aspect.shuntDim(), "Kennlicht"),

	/**
	 * KS1 shares Aspect.clear() with HP1, and KS2 and KS2_ZS3 share Aspect.caution() with VR0.
	 */
	KS1(Aspect.clear(), "Ks 1"),

	KS1_ZS3(Aspect.shuntFlashFor(6), "Ks 1 + Zs 3"),

	KS1_ZS3V(Aspect.ofCautionFlash(6), "Ks 1 + Zs 3v"),

	KS1_ZS3_ZS3V(Aspect.shuntFlashFor(6), "Ks 1 + Zs 3 + Zs 3v"),

	KS2(Aspect.caution(), "Ks 2"),

	KS2_ZS3(Aspect.caution(), "Ks 2 + Zs 3"),

	ZS3(Aspect.shuntFlashFor(6), "Zs 3"),

	ZS3V(Aspect.ofCautionFlash(6), "Zs 3v"),

	ZS3_ZS3V(Aspect.shuntFlashFor(6), "Zs 3 + Zs 3v"),

	ALL(Aspect.stopNone(), Messages.translate("accessory.state.all"));

	private final Aspect aspect;
	private final String label;

	GermanAspect(Aspect aspect, String label) {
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
		return VehicleClass.DB_KS;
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
		// Identity is the only test that tells apart constants with the same raw code, such as HP1
		// and KS1.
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
