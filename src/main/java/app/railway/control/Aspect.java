/*
 * Wraps an integer signal code as an aspect: the low nibble holds the aspect kind, bits 4–7 a
 * phase, bits 8–11 the expected kind and bits 12–15 a route digit, while negative codes are the
 * stop variants. Known codes resolve to shared constants through of and the named factories,
 * unknown ones get fresh instances, and equality is by code. selectAspect turns an aspect into a
 * concrete Aspect2 by scanning a signal's state mapping for the best positive pin group. toString
 * renders kind, phase, expected kind and route.
 */
package app.railway.control;

import java.util.List;

/**
 * An aspect identified by an integer state code.
 */
public final class Aspect {

	/**
	 * These constants are the only instances ever built with their codes, because of returns them
	 * instead of constructing, so isStopNone, isStopUnknown and isStopAll can test identity.
	 */
	private static final Aspect STOP_UNKNOWN = new Aspect(-1);
	private static final Aspect STOP_NONE = new Aspect(-2);
	private static final Aspect STOP_ALL = new Aspect(-3);

	private static final Aspect PERMIT = new Aspect(2);
	private static final Aspect PERMIT_FLASH = new Aspect(0x0102);
	private static final Aspect CAUTION = new Aspect(0x0201);
	private static final Aspect CAUTION_FLASH = new Aspect(0x0301);

	private static final Aspect CLEAR = new Aspect(0x0101);
	private static final Aspect RESTRICTED = new Aspect(0x0203);
	private static final Aspect SHUNT = new Aspect(0x0303);
	private static final Aspect SHUNT_FLASH = new Aspect(0x0103);
	private static final Aspect SHUNT_DIM = new Aspect(0x0404);
	private static final Aspect RESTRICTED_FLASH = new Aspect(0x0204);
	private static final Aspect SIGHT = new Aspect(0x0005);

	// Fields
	private final int value;

	private Aspect(int value) {
		this.value = value;
	}

	public static final Aspect shunt() {
		return SHUNT;
	}

	public final static Aspect restricted() {
		return RESTRICTED;
	}

	public final static Aspect shuntDim() {
		return SHUNT_DIM;
	}

	public final static Aspect restrictedFlash() {
		return RESTRICTED_FLASH;
	}

	public final static Aspect sight() {
		return SIGHT;
	}

	public final static Aspect permit() {
		return PERMIT;
	}

	public final static Aspect permitFlash() {
		return PERMIT_FLASH;
	}

	public final static Aspect stopNone() {
		return STOP_NONE;
	}

	public static final Aspect ofCautionFlash(int flag) {
		return CAUTION_FLASH;
	}

	public final static Aspect ofShunt(int phase, int type) {
		return SHUNT;
	}

	public static final Aspect cautionFlashValue() {
		return CAUTION_FLASH;
	}

	/**
	 * Returns the shared constant for a known code and a new instance otherwise. Both 4 and 0x0404
	 * give SHUNT_DIM, so of(4).getRaw() is 0x0404, not 4. Results for unknown codes are not
	 * cached, so they must be compared with equals rather than ==.
	 */
	public final static Aspect of(int code) {
		switch (code) {
		case -1:
			return STOP_UNKNOWN;
		case -2:
			return STOP_NONE;
		case -3:
			return STOP_ALL;
		case 4:
		case 0x0404:
			return SHUNT_DIM;
		case 2:
			return PERMIT;
		case 0x0201:
			return CAUTION;
		case 0x0103:
			return SHUNT_FLASH;
		case 0x0303:
			return SHUNT;
		case 0x0101:
			return CLEAR;
		case 0x0005:
			return SIGHT;
		case 0x0203:
			return RESTRICTED;
		case 0x0102:
			return PERMIT_FLASH;
		case 0x0204:
			return RESTRICTED_FLASH;
		case 0x0301:
			return CAUTION_FLASH;
		default:
			break;
		}
		return new Aspect(code);
	}

	public static final Aspect caution() {
		return CAUTION;
	}

	public static final Aspect shuntFlashFor(int phase) {
		return SHUNT_FLASH;
	}

	public static final Aspect permitValue() {
		return PERMIT;
	}

	public static final Aspect clear() {
		return CLEAR;
	}

	public static final Aspect restrictedFor(int route) {
		return RESTRICTED;
	}

	public static final Aspect stopUnknown() {
		return STOP_UNKNOWN;
	}

	public static final Aspect stopAll() {
		return STOP_ALL;
	}

	public static final Aspect shuntFlashValue() {
		return SHUNT_FLASH;
	}

	/**
	 * ORs 0x03 into the code unless its low nibble already reads 3, then resolves the result
	 * through of. For CLEAR 0x0101 this gives 0x0103, SHUNT_FLASH; for CAUTION 0x0201 it gives
	 * 0x0203, RESTRICTED.
	 */
	public Aspect withSpeedFlag() {
		return isShuntPhase() ? this : of(value | 0x03);
	}

	public Aspect2 selectAspect(Signal3 signal) {
		return selectAspect(signal.getSignal(), signal.getStateMapping());
	}

	/**
	 * Looks only at positive pin groups, in list order, and casts each profile to Aspect2. Each
	 * case returns at once on its preferred match and otherwise keeps a fallback candidate. When
	 * nothing fits, the signal's default aspect is returned. The 0x0303, 0x0203 and -2 cases leave
	 * the choice to the signal.
	 */
	public Aspect2 selectAspect(Signal signal, StateMapping mapping) {
		List<PinGroup> groups = mapping.getStates();
		Aspect2 candidate = null;
		if (value > 0) {
			// Masking with 0x0f0f drops the phase and route nibbles, so 0x1234 is matched as
			// 0x0204.
			int toRestrict = value & 0x0f0f;
			switch (toRestrict) {
			// Prefers the first group with kind 5; failing that, the first group with kind 4 is
			// kept.
			case 0x0005:
				for (PinGroup group : groups) {
					if (group.isPositive()) {
						Aspect2 next = (Aspect2) group.getProfile();
						Aspect na = next.getAspect();
						if (na.isFlashPhase()) {
							return next;
						}
						if (candidate == null && na.isSightPhase()) {
							candidate = next;
						}
					}
				}
				break;
			case 0x0303:
				candidate = signal.selectShuntAspect(groups);
				break;
			case 0x0404:
				// A group of kind 4 wins at once unless its expected kind is 2. Such a group still
				// becomes the candidate, replacing any earlier one. Other groups fill an empty
				// candidate only if their kind is 2.
				for (PinGroup group : groups) {
					if (group.isPositive()) {
						Aspect2 next = (Aspect2) group.getProfile();
						Aspect na = next.getAspect();
						if (na.isSightPhase()) {
							if (!na.isRestrictedPhase()) {
								return next;
							}
						} else if (candidate != null || !na.isCautionType()) {
							continue;
						}
						candidate = next;
					}
				}
				break;
			case 0x0203:
				candidate = signal.selectRestrictedAspect(groups);
				break;
			case 0x0204:
				for (PinGroup group : groups) {
					if (group.isPositive()) {
						Aspect2 next = (Aspect2) group.getProfile();
						Aspect na = next.getAspect();
						if (na.isSightPhase()) {
							if (na.isRestrictedPhase()) {
								return next;
							}
						} else if (candidate != null || !na.isCautionType()) {
							continue;
						}
						candidate = next;
					}
				}
				break;
			case 0x0103:
				for (PinGroup group : groups) {
					if (group.isPositive()) {
						Aspect2 next = (Aspect2) group.getProfile();
						Aspect na = next.getAspect();
						if (na.isShuntPhase()) {
							if (!na.isRestrictedPhase() && !na.isCautionPhase()) {
								return next;
							}
						} else if (candidate != null || !na.isPermitOrSight()) {
							continue;
						}
						candidate = next;
					}
				}
				break;
			case 0x0201:
				for (PinGroup group : groups) {
					if (group.isPositive()) {
						Aspect2 next = (Aspect2) group.getProfile();
						Aspect na = next.getAspect();
						if (na.isRestrictedPhase()) {
							if (!na.isShuntPhase()) {
								return next;
							}
						} else if (candidate != null || !na.isPermitOrSight()) {
							continue;
						}
						candidate = next;
					}
				}
				break;
			case 0x0101:
				// Kind-1 groups whose expected kind is neither 2 nor 3 win at once. One expecting
				// 2 fills only an empty candidate, and one expecting 3 always replaces it. Other
				// groups fill an empty candidate only if their kind is 3 or 4.
				for (PinGroup group : groups) {
					if (group.isPositive()) {
						Aspect2 next = (Aspect2) group.getProfile();
						Aspect na = next.getAspect();
						if (na.isFlagOne()) {
							if (!na.isCautionPhase()) {
								if (!na.isRestrictedPhase()) {
									return next;
								}
								if (candidate != null) {
									continue;
								}
							}
						} else if (candidate != null
								|| (!na.isShuntPhase() && !na.isSightPhase())) {
							continue;
						}
						candidate = next;
					}
				}
				break;
			case 0x0102:
				for (PinGroup group : groups) {
					if (group.isPositive()) {
						Aspect2 next = (Aspect2) group.getProfile();
						Aspect na = next.getAspect();
						if (na.isPermitType()) {
							return next;
						}
						if (candidate == null && na.isCautionType()) {
							candidate = next;
						}
					}
				}
				break;
			case 0x0301:
				// Same shape as the 0x0101 case, except that expected kind 1 takes the place of 3
				// as the one that always replaces the candidate.
				for (PinGroup group : groups) {
					if (group.isPositive()) {
						Aspect2 next = (Aspect2) group.getProfile();
						Aspect na = next.getAspect();
						if (na.isFlagOne()) {
							if (!na.isPermitPhase()) {
								if (!na.isRestrictedPhase()) {
									return next;
								}
								if (candidate != null) {
									continue;
								}
							}
						} else if (candidate != null
								|| (!na.isShuntPhase() && !na.isSightPhase())) {
							continue;
						}
						candidate = next;
					}
				}
				break;
			case 0x0002:
				for (PinGroup group : groups) {
					if (group.isPositive()) {
						Aspect2 next = (Aspect2) group.getProfile();
						if (next.getAspect().isCautionType()) {
							return next;
						}
					}
				}
				break;
			default:
				break;
			}
		} else {
			// Zero and negative codes are matched whole. -1 has no case here, so it always ends in
			// the signal's default aspect.
			switch (value) {
			case -3:
				for (PinGroup group : groups) {
					if (group.isPositive()) {
						Aspect2 next = (Aspect2) group.getProfile();
						Aspect na = next.getAspect();
						if (na.isStopAll()) {
							return next;
						}
						if (candidate == null && na.isCautionType()) {
							candidate = next;
						}
					}
				}
				break;
			case -2:
				candidate = signal.getStopNoneAspect();
				break;
			case 0:
				for (PinGroup group : groups) {
					if (group.isPositive()) {
						Aspect2 next = (Aspect2) group.getProfile();
						Aspect na = next.getAspect();
						if (na.isStopUnknown()) {
							return next;
						}
						if (candidate == null && na.isCautionType()) {
							candidate = next;
						}
					}
				}
				break;
			default:
				break;
			}
		}

		return candidate == null ? signal.getDefaultAspect() : candidate;
	}

	/**
	 * Takes bits 4–7, so 0x0235 yields 3.
	 */
	public int getPhase() {
		return (value & 0x00f0) >> 4;
	}

	/**
	 * Takes bits 12–15. For negative codes the sign bits fill this nibble, so -1 yields 15.
	 */
	public int getRouteDigit() {
		return (value & 0xf000) >> 12;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (Aspect.class != obj.getClass())
			return false;
		final Aspect other = (Aspect) obj;
		if (this.value != other.value)
			return false;
		return true;
	}

	/**
	 * Chooses a follow-on aspect from the kind nibble alone: 1 gives CLEAR, 3 gives CAUTION_FLASH,
	 * 4 gives SHUNT_DIM, and anything else gives CAUTION, including the stop codes. SHUNT 0x0303
	 * thus leads to CAUTION_FLASH.
	 */
	public Aspect nextAspect() {
		int lowByte = value & 0xf;
		if (lowByte == 1) {
			return clear();
		}
		if (lowByte == 3) {
			return ofCautionFlash(getPhase());
		}
		if (lowByte == 4) {
			return shuntDim();
		}
		return caution();
	}

	public int getRaw() {
		return value;
	}

	@Override
	public int hashCode() {
		// Using the code itself keeps hashCode consistent with equals, which also compares only
		// the code.
		return value;
	}

	/**
	 * Any of the stop aspects, which alone have negative codes.
	 */
	public boolean isStop() {
		return value < 0;
	}

	public boolean isStopNone() {
		return this == STOP_NONE;
	}

	public boolean isPermitPhase() {
		// This test and the next two read the expected nibble, bits 8–11, for 1, 3 and 2.
		return (value & 0xf00) == 0x100;
	}

	public boolean isCautionPhase() {
		return (value & 0xf00) == 0x300;
	}

	public boolean isRestrictedPhase() {
		return (value & 0xf00) == 0x200;
	}

	public boolean isFlagOne() {
		return (value & 0x000f) == 1;
	}

	public boolean isPermitCode() {
		return (value & 0x0f0f) == 0x0101;
	}

	boolean isPermitOrSight() {
		return isPermitCode() || isSightPhase();
	}

	public boolean isStopUnknown() {
		return this == STOP_UNKNOWN;
	}

	public boolean isStopAll() {
		return this == STOP_ALL;
	}

	public boolean isShuntPhase() {
		return (value & 0xf) == 3;
	}

	public boolean isSightPhase() {
		return (value & 0xf) == 4;
	}

	public boolean isFlashPhase() {
		return (value & 0xf) == 5;
	}

	public boolean isCautionType() {
		return (value & 0xf) == 2;
	}

	public boolean isPermitType() {
		// Requires kind 2 and expected kind 1 while ignoring phase and route, so 0x3152 also
		// passes.
		return (value & 0x0f0f) == 0x0102;
	}

	@Override
	public String toString() {
		// CAUTION 0x0201 renders as "Go, Expect Stop": kind 1, expected kind 2, and no brackets
		// because phase and route are both zero.
		StringBuilder sb = new StringBuilder();
		int phase = getPhase();
		int route = getRouteDigit();
		sb.append(aspectName(value));
		if (phase != 0) {
			sb.append('(');
			sb.append(phase);
			sb.append(')');
		}
		sb.append(", Expect ");
		sb.append(aspectName(value >> 8));
		if (route != 0) {
			sb.append('(');
			sb.append(route);
			sb.append(')');
		}
		return sb.toString();
	}

	private static String aspectName(int value) {
		switch (value & 0xf) {
		case 0:
			return "-";
		case 1:
			return "Go";
		case 2:
			return "Stop";
		case 3:
			return "Restricted";
		case 4:
			return "Shunt";
		case 5:
			return "Sight";
		default:
			return "???";
		}
	}
}
