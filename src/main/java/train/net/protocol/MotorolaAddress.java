/*
 * Motorola address types, one shared constant per MotorolaType. The type, not the address limits,
 * decides naming, skip mode, ordering within Motorola, and display text. Constants differ in
 * address limit, channel count and step flag, with the older types using 80 addresses and 14
 * channels. Both of and MotorolaType.fromCode fall back to C90 for anything unmatched.
 */
package train.net.protocol;

public final class MotorolaAddress extends Address {

	/**
	 * Arguments are address limit, channel count, step flag and whether a flag is present; DELTA
	 * is the only type with a step flag of 0.
	 */
	public static final MotorolaAddress OLD_ADDRESS = new MotorolaAddress(MotorolaType.OLD, 80, 14, 1, false);
	public static final MotorolaAddress DELTA_ADDRESS = new MotorolaAddress(MotorolaType.DELTA, 80, 14, 0, false);
	public static final MotorolaAddress C80_ADDRESS = new MotorolaAddress(MotorolaType.C80, 80, 14, 1, false);
	public static final MotorolaAddress C90_ADDRESS = new MotorolaAddress(MotorolaType.C90, 255, 14, 5, true);
	public static final MotorolaAddress C90X_ADDRESS = new MotorolaAddress(MotorolaType.C90X, 255, 27, 5, true);
	public static final MotorolaAddress M27_ADDRESS = new MotorolaAddress(MotorolaType.M27, 255, 27, 5, true);
	public static final MotorolaAddress M28_ADDRESS = new MotorolaAddress(MotorolaType.M28, 255, 28, 5, true);
	/**
	 * Alias for C90_ADDRESS, so both names refer to the same object.
	 */
	public static final MotorolaAddress DEFAULT_ADDRESS = C90_ADDRESS;

	private final MotorolaType type;

	private MotorolaAddress(MotorolaType type, int num, int chCount, int bf, boolean hasBf) {
		super(num, chCount, bf, hasBf);
		this.type = type;
	}

	/**
	 * The switch covers every MotorolaType, so the default branch only applies to a constant
	 * outside these cases; a null type throws NullPointerException, as switching on a null enum
	 * does.
	 */
	public static final Address of(MotorolaType type) {
		MotorolaAddress result;
		switch (type) {
		case OLD:
			result = MotorolaAddress.OLD_ADDRESS;
			break;
		case DELTA:
			result = MotorolaAddress.DELTA_ADDRESS;
			break;
		case C80:
			result = MotorolaAddress.C80_ADDRESS;
			break;
		case C90:
			result = MotorolaAddress.C90_ADDRESS;
			break;
		case C90X:
			result = MotorolaAddress.C90X_ADDRESS;
			break;
		case M27:
			result = MotorolaAddress.M27_ADDRESS;
			break;
		case M28:
			result = MotorolaAddress.M28_ADDRESS;
			break;
		default:
			result = MotorolaAddress.DEFAULT_ADDRESS;
			break;
		}
		return result;
	}

	/**
	 * M27 and M28 skip the first step, all other types skip first and last.
	 */
	@Override
	public AddressSkipMode getSkipMode() {
		// For C90 this makes the inherited getSteps return 5, since only SKIP_FIRST lowers the
		// count, while M27 and M28 return 4.
		return type == MotorolaType.M28 || type == MotorolaType.M27 ?
				AddressSkipMode.SKIP_FIRST : AddressSkipMode.FIRST_LAST;
	}

	@Override
	public String getName() {
		return type.name();
	}

	/**
	 * @return true for 14 steps or the C90X type, otherwise false
	 */
	public boolean isC90Compatible() {
		// getNumber is the channel count, so OLD, DELTA, C80 and C90 qualify by having 14
		// channels, and C90X qualifies by type despite its 27 channels; M27 and M28 do not
		// qualify.
		return getNumber() == 14 || type == MotorolaType.C90X;
	}

	/**
	 * @return true for the old type, otherwise false
	 */
	public boolean isOld() {
		return type == MotorolaType.OLD;
	}

	@Override
	public int compareTo(Address other) {
		// Between two Motorola addresses, order follows MotorolaType declaration order, so M28
		// sorts before M27; against any other address class the base comparison by protocol,
		// number and name applies.
		if (other instanceof MotorolaAddress) {
			return type.compareTo(((MotorolaAddress)other).type);
		}
		return super.compareTo(other);
	}

	@Override
	public Protocol getProtocol() {
		return Protocol.MOTOROLA;
	}

	public MotorolaType getType() {
		return type;
	}

	@Override
	public String toString() {
		switch (type) {
		case OLD:
			return "Motorola Old (14)";
		case DELTA:
			return "M\u00e4rklin DELTA (14)";
		case C80:
			return "M\u00e4rklin C80 (14)";
		case C90:
			return "M\u00e4rklin C90 (14)";
		case C90X:
			return "M\u00e4rklin C90X (14/27)";
		case M27:
			return "Motorola (27)";
		case M28:
			return "Motorola MFX (28)";
		default:
			return "Motorola ???";
		}
	}

	/**
	 * Each type's code equals its declaration position, starting at 0, and fromCode inverts
	 * getCode for codes 0 to 6.
	 */
	public enum MotorolaType {
		OLD(0),
		DELTA(1),
		C80(2),
		C90(3),
		C90X(4),
		M28(5),
		M27(6);

		private final int code;

		private MotorolaType(int code) {
			this.code = code;
		}

		public static MotorolaType fromCode(int code) {
			MotorolaType result;
			switch (code) {
			case 0:
				result = OLD;
				break;
			case 1:
				result = DELTA;
				break;
			case 2:
				result = C80;
				break;
			case 3:
				result = C90;
				break;
			case 4:
				result = C90X;
				break;
			case 5:
				result = M28;
				break;
			case 6:
				result = M27;
				break;
			// Codes outside 0 to 6, e.g. -1 or 7, map to C90 rather than failing.
			default:
				result = C90;
			}
			return result;
		}

		public int getCode() {
			return code;
		}

	}
}
