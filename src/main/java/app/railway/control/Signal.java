/*
 * Describes each signal type by its signal system, whether it shows home and warning aspects, and
 * an ordered aspect list. The constructor turns that list into the StateMapping that drives
 * outputs, one pin per aspect. The stop, all and offset values and the aspect class come from the
 * VehicleClass, and the default aspect comes from the list. The select methods scan pin groups for
 * the first positive one with the wanted phase. combine builds a distant signal's aspect from a
 * home aspect and the next signal's aspect, resolved through Aspect.selectAspect.
 */
package app.railway.control;

import app.util.ImmutableList2;
import app.util.Messages;
import java.util.List;

/**
 * Signal types: the signal system (VehicleClass) a signal belongs to and the aspects it can show.
 * Each aspect drives the output pin of its position, as with the other accessory types.
 */
public enum Signal implements StateProvider {
	/**
	 * NONE has no aspects, so its mapping has no pin groups and getDefaultAspect falls back to the
	 * system's stop aspect.
	 */
	NONE(Messages.translate("accessory.state.none"), VehicleClass.GENERAL, false, false),
	GENERAL(Messages.translate("signal.type.general"), VehicleClass.GENERAL, true, true,
			GeneralAspect.STOP, GeneralAspect.GO, GeneralAspect.EXPECT_STOP, GeneralAspect.EXPECT_GO,
			GeneralAspect.RESTRICTED, GeneralAspect.RESTRICTED_EXPECT_STOP, GeneralAspect.SHUNT),
	DE_HP0_1("Hp 0/1", VehicleClass.DB_HV, true, false, GermanAspect.HP0, GermanAspect.HP1),
	DE_HP0_2("Hp 0/2", VehicleClass.DB_HV, true, false, GermanAspect.HP0, GermanAspect.HP2),
	DE_HP0_1_2("Hp 0/1/2", VehicleClass.DB_HV, true, false, GermanAspect.HP0, GermanAspect.HP1,
			GermanAspect.HP2),
	DE_SH0_1("Sh 0/1", VehicleClass.DB_HV, true, false, GermanAspect.SH0, GermanAspect.SH1),
	DE_HP0_1_2_SH1("Hp 0/1/2 + Sh 1", VehicleClass.DB_HV, true, false, GermanAspect.HP0,
			GermanAspect.HP1, GermanAspect.HP2, GermanAspect.HP0_SH1),
	/**
	 * The only type with home false and warning true.
	 */
	DE_VR0_1_2("Vr 0/1/2", VehicleClass.DB_HV, false, true, GermanAspect.VR0, GermanAspect.VR1,
			GermanAspect.VR2),
	/**
	 * BE_HOME and NL_P take their aspects from SignalState and DutchAspect rather than from the
	 * enums above.
	 */
	BE_HOME(Messages.translate("signal.type.be.home"), VehicleClass.NMBS, true, true, SignalState.R,
			SignalState.GR, SignalState.GG, SignalState.GRGH, SignalState.GRGV, SignalState.RMW),
	NL_P(Messages.translate("signal.type.nl.p"), VehicleClass.NS, true, true, DutchAspect.RED,
			DutchAspect.GREEN, DutchAspect.YELLOW, DutchAspect.GREEN_FLASH, DutchAspect.YELLOW_FLASH);

	private final String label;
	private final VehicleClass system;
	private final boolean home;
	private final boolean warning;
	private final ImmutableList2<Aspect2> aspects;
	private final StateMapping mapping;

	private Signal(String label, VehicleClass system, boolean home, boolean warning, Aspect2... aspects) {
		this.label = label;
		this.system = system;
		this.home = home;
		this.warning = warning;
		// Order matters: position i becomes pin i in the mapping, and position 0 is the default
		// aspect.
		this.aspects = ImmutableList2.of(aspects);
		// As for sounds and relays, each aspect drives the pin of its position.
		PinGroup[] groups = new PinGroup[aspects.length];
		for (int i = 0; i < aspects.length; i++) {
			// For DE_HP0_1_2 this gives HP0 on pin 0, HP1 on pin 1 and HP2 on pin 2.
			groups[i] = new PinGroup(aspects[i], true, i);
		}
		this.mapping = StateMapping.of(ItemType.SIGNAL, groups);
	}

	public VehicleClass getVehicleClass() {
		return system;
	}

	/**
	 * The aspect enum of this signal's system.
	 */
	@SuppressWarnings("unchecked")
	public Class<? extends Aspect2> getStateClass() {
		// The cast is unchecked, so the VehicleClass must hand back an Aspect2 enum.
		// SignalPalette.of compares this class with the aspect enums to choose a painter.
		return (Class<? extends Aspect2>) system.getAspectClass();
	}

	public ImmutableList2<Aspect2> getAspects() {
		return aspects;
	}

	/**
	 * The first aspect, the most restrictive one; NONE of the system for the NONE type.
	 */
	public Aspect2 getDefaultAspect() {
		// DE_SH0_1 gives SH0; NONE, with its empty list, gives the system's stop aspect.
		return aspects.isEmpty() ? system.getStopAspect() : aspects.get(0);
	}

	/**
	 * Shown while a signal has not reached its requested aspect.
	 */
	public Aspect2 getFallbackAspect() {
		return system.getStopAspect();
	}

	public Aspect2 getStopNoneAspect() {
		return system.getAllAspect();
	}

	/**
	 * The first positive group showing a shunting aspect, or null.
	 */
	public Aspect2 selectShuntAspect(List<PinGroup> groups) {
		for (PinGroup group : groups) {
			if (group.isPositive()) {
				// The cast needs every positive group's profile to be an Aspect2, as the
				// constructor's groups are; any other profile throws ClassCastException.
				Aspect2 next = (Aspect2) group.getProfile();
				// The first positive group in list order wins, even if later groups also qualify.
				if (next.getAspect().isShuntPhase()) {
					return next;
				}
			}
		}
		// Returns null for an empty list, or when no positive group is in a shunt phase; callers
		// must handle it.
		return null;
	}

	/**
	 * The first positive group showing a restricted aspect, or null.
	 */
	public Aspect2 selectRestrictedAspect(List<PinGroup> groups) {
		for (PinGroup group : groups) {
			if (group.isPositive()) {
				Aspect2 next = (Aspect2) group.getProfile();
				if (next.getAspect().isRestrictedPhase()) {
					return next;
				}
			}
		}
		return null;
	}

	public Offset getOffset() {
		return system.getOffset();
	}

	/**
	 * Whether the signal shows main (home) aspects.
	 */
	public boolean hasHomeAspects() {
		return home;
	}

	/**
	 * Whether the signal shows distant (warning) aspects.
	 */
	public boolean hasWarningAspects() {
		return warning;
	}

	@Override
	public StateMapping getStateMapping() {
		return mapping;
	}

	/**
	 * Whether this is a signal type, not NONE.
	 */
	public boolean isReal() {
		return this != NONE;
	}

	/**
	 * The digit display shown while no signal is attached: both digits off.
	 */
	public StatePair getDefaultStyle() {
		return StatePair.of(ContentState.OFF, ContentState.OFF);
	}

	/**
	 * The aspect of this (distant) signal that shows the home signal's indication with the next
	 * signal's indication as the expected one (the expected kind goes to bits 8-11, as in Aspect).
	 */
	public Aspect2 combine(Aspect home, Aspect2 next, StateMapping mapping) {
		// A stop home aspect is resolved as it is, and the next signal's aspect is ignored.
		if (home.isStop())
			return home.selectAspect(this, mapping);
		// Keeps bits 0-3 of the home raw code and moves bits 0-3 of the next raw code to bits
		// 8-11. The shift binds before the |, so home 0x2 with next 0x13 gives 0x2 | 0x3 << 8 =
		// 0x302. The mapping passed in is used here, not the field of the same name.
		return Aspect.of((home.getRaw() & 0xf) | (next.getAspect().getRaw() & 0xf) << 8).selectAspect(this, mapping);
	}

	@Override
	public String toString() {
		return label;
	}
}
