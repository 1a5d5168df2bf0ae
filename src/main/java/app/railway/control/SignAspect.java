/*
 * Lists the numbered light-sign aspects, each with a shared Aspect and a label. SignalPalette.of
 * picks the sheet painter for any signal type whose aspect class is this enum. Every constant
 * reports the GENERAL vehicle class, no channel mode and the SIGNAL item type, and getValue
 * returns the raw code. Because several signs share one Aspect, matches compares identity rather
 * than values.
 */
package app.railway.control;

import app.util.Messages;

/**
 * Aspects of the numbered light signs (S 201 ... S 725b) drawn by app.render.layout.ColoredPainter's
 * subclasses (SheetPainter, DiagonalSignal, GantrySignal, ShortSignal); also named SignalVariant there.
 */
public enum SignAspect implements Aspect2 {
	NONE(Aspect.stopUnknown(), Messages.translate("accessory.state.none")),
	S201(Aspect.clear(), "S 201"),
	S202(Aspect.shuntFlashFor(4), "S 202"),
	S202C(Aspect.restrictedFlash(), "S 202C"),
	S206(Aspect.clear(), "S 206"),
	S206B(Aspect.clear(), "S 206B"),
	/**
	 * S209, S210 and S218 all use ofCautionFlash(4), so their getValue results are equal.
	 */
	S209(Aspect.ofCautionFlash(4), "S 209"),
	S210(Aspect.ofCautionFlash(4), "S 210"),
	S212(Aspect.caution(), "S 212"),
	S214(Aspect.caution(), "S 214"),
	S215(Aspect.permit(), "S 215"),
	S216(Aspect.shuntDim(), "S 216"),
	S217(Aspect.permitFlash(), "S 217"),
	S218(Aspect.ofCautionFlash(4), "S 218"),
	S219(Aspect.caution(), "S 219"),
	/**
	 * S725B repeats S215's Aspect.permit(), just as S201, S206 and S206B share Aspect.clear().
	 */
	S725B(Aspect.permit(), "S 725B"),
	ALL(Aspect.stopNone(), Messages.translate("accessory.state.all"));

	private final Aspect aspect;
	private final String label;

	SignAspect(Aspect aspect, String label) {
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
		return VehicleClass.GENERAL;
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
		// Identity comparison, so S201 and S206 do not match even though their raw codes are the
		// same.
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
