/*
 * Lists the aspects of the default signal system. Each constant pairs a shared Aspect with a
 * translated label, and every Aspect2 query has a fixed answer: no channel mode, the GENERAL
 * vehicle class and the SIGNAL item type. NONE and ALL come before and after the real aspects;
 * getDefault and isNone refer to NONE, and Signal.GENERAL lists STOP through SHUNT in this order.
 */
package app.railway.control;

import app.util.Messages;

/**
 * Aspects of the general (system independent) signals, the default signal system.
 */
public enum GeneralAspect implements Aspect2 {
	NONE(Aspect.stopUnknown(), Messages.translate("accessory.state.none")),

	STOP(Aspect.permit(), Messages.translate("signal.state.stop")),

	GO(Aspect.clear(), Messages.translate("signal.state.go")),

	EXPECT_STOP(Aspect.caution(), Messages.translate("signal.state.stop.expected")),

	EXPECT_GO(Aspect.permitFlash(), Messages.translate("signal.state.go.expected")),

	RESTRICTED(Aspect.restricted(), Messages.translate("signal.state.restricted")),

	RESTRICTED_EXPECT_STOP(Aspect.restrictedFlash(), Messages.translate("signal.state.restricted.stop.expected")),

	SHUNT(Aspect.shunt(), Messages.translate("signal.state.shunt")),

	ALL(Aspect.stopNone(), Messages.translate("accessory.state.all"));

	private final Aspect aspect;
	private final String label;

	GeneralAspect(Aspect aspect, String label) {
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
		// As in the other signal systems, the value is the raw code of the aspect.
		return aspect.getRaw();
	}

	@Override
	public boolean matches(StateValue other) {
		// Compares identity, so an aspect of another system never matches even when its raw code
		// is the same. GermanAspect.HP0 and STOP, for example, are both built from
		// Aspect.permit().
		return this == other;
	}

	@Override
	public boolean isValid() {
		// Every constant is valid here, NONE and ALL included; TurnoutState, by contrast, treats
		// NONE as invalid.
		return true;
	}

	@Override
	public String toString() {
		return label;
	}
}
