package app.control.driver;

import app.project.Version;

import java.util.logging.Logger;

/**
 * Some utility methods for decoder encodings.
 * 
 */
public final class DecoderUtils {

	private DecoderUtils() {
	}

	/**
	 * Encode long address (100 and above) by setting the two highest bits.
	 */
	public static int encodeAddress(int addr) {
		// Addresses from 100 get the two top bits of a 16-bit value set, e.g. 100 (0x64) becomes
		// 0xc064. Addresses 0 to 99 pass unchanged.
		return addr >= 100 ? 0xc000 | addr : addr;
	}

	private static Logger LOGGER = Logger.getLogger(DecoderUtils.class.getName());

	/**
	 * Returns the next (one step lower) speed step.
	 */
	public static int decrementStep(int step, int movingScale) {
		int prev;
		switch (movingScale) {
		case 27:
		case 28: {
			// The low nibble holds the upper bits of the step value and bit 4 its lowest bit. For
			// 0x12: (2 << 1) | 1 = 5, so prev = 2.
			int s = (step & 0x0f) << 1;
			s |= (step >>> 4) & 0x01;
			prev = s - 3;
			break;
		}
		case 14:
		default:
			prev = step - 1;
		}
		// Results below zero are clamped, e.g. 0x00 gives -3 and returns 0.
		return Math.max(0, prev);
	}

	/**
	 * Converts a decoder type to the XpressNet code of its speed steps.
	 */
	public static final int decoderTypeToCode(int decoderType) {
		int code;
		switch (decoderType) {
		case 0:
			code = XN_STEP_CODE_14;
			break;
		case 1:
			code = XN_STEP_CODE_27;
			break;
		case 3:
		case 4: {
			code = XN_STEP_CODE_128;
			break;
		}
		case 2:
			code = XN_STEP_CODE_28;
			break;
		// Unknown decoder types are logged and fall back to 28 steps.
		default:
			code = XN_STEP_CODE_28;
			LOGGER.warning("Unknown decoder type: " + decoderType);
			break;
		}
		return code;
	}
	@SuppressWarnings("javadoc")
	public static final int XN_STEP_CODE_128 = 0x7e;
	@SuppressWarnings("javadoc")
	public static final int XN_STEP_CODE_14 = 0x0e;
	@SuppressWarnings("javadoc")
	public static final int XN_STEP_CODE_27 = 0x1b;
	@SuppressWarnings("javadoc")
	public static final int XN_STEP_CODE_28 = 0x1c;

	/**
	 * Returns the next (one step higher) speed step.
	 */
	public static int nextStep(int step, int totalSteps) {
		// STOP (-1) restarts at step 1. A step of 0, or one above totalSteps, returns 0.
		if (step == STOP) {
			return 1; // Start with first step
		}
		if (step == 0 || step > totalSteps) {
			return 0; // Immediate stop
		}
		switch (totalSteps) {
		case 27:
		case 28: {
			// This is the reverse of the unpacking in decrementStep. Step 5 gives s = 8 and code
			// 0x04. Step 6 gives s = 9 and code 0x14.
			int s = step + 3;
			int code = (s >>> 1) & 0x0f;
			code |= (s << 4) & 0x10;
			return code;
		}
		case 14:
		default:
			return step + 1;
		}
	}

	private static final int STOP = -1;

	/**
	 * Convert XpressNet code to a internal index in the speed ranges array.
	 */
	public static final int codeToStepIndex(int stepCode) {
		int index;
		switch (stepCode) {
		case XN_STEP_CODE_14:
			index = TYPE_INDEX_14;
			break;
		case XN_STEP_CODE_27:
			index = TYPE_INDEX_27;
			break;
		case XN_STEP_CODE_28:
			index = TYPE_INDEX_28;
			break;
		case XN_STEP_CODE_128:
			index = TYPE_INDEX_128;
			break;
		// Unknown codes are logged and fall back to the 28-step index.
		default:
			LOGGER.warning("Unknown step count: " + stepCode);
			index = TYPE_INDEX_28;
		}
		return index;
	}

	/**
	 * The indices run 14, 27, 28, 128 as 0 to 3, so 27 sits before 28.
	 */
	private static final int TYPE_INDEX_14 = 0;
	private static final int TYPE_INDEX_28 = 2;
	private static final int TYPE_INDEX_27 = 1;
	private static final int TYPE_INDEX_128 = 3;

	/**
	 * Creates the version from the two nibbles of a byte.
	 */
	public static Version createSlot(int slot, int dccVersion) {
		// For slot 0x35 this gives 3 and 5. The third part is always -1.
		return Version.of((slot >>> 4) & 0x0f, slot & 0x0f, -1, dccVersion);
	}
	/**
	 * Get the number of bits with a speed step in the train protocol.
	 */
	public static int codeToBitCount(int stepCode) {
		switch (stepCode) {
		case XN_STEP_CODE_14:
			return 16;
		case XN_STEP_CODE_27:
			return 17;
		case XN_STEP_CODE_28:
			return 18;
		case XN_STEP_CODE_128:
			return 19;
		// Unknown codes count as 28 steps.
		default:
			return 18;
		}
	}
	/**
	 * For debugging and logging we translate station code to a readable string.
	 */
	public static String getStationName(int station) {
		switch (station) {
		case 0x00:
			return "LZ 100";
		case 0x01:
			return "LH 200";
		case 0x02:
			return "DPC";
		case 0x03:
			return "Control Plus";
		case 0x13:
			return "z21";
		case 0x12:
			return "Z21";
		case 0x10:
			return "MultiMaus";
		default:
			// Unlisted stations are shown in decimal.
			return "Station=" + station;
		}
	}
	/**
	 * Creates the slot version for unknown version.
	 */
	public static Version createDefaultSlot(int slot) {
		return createSlot(slot, -1);
	}

}
