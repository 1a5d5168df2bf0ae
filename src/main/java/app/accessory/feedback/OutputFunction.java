/*
 * Output function codes for OM32 outputs. The static helpers choose a multi or blink function from
 * an output count, with counts 2..7 supported and any other count falling back to LEVEL or BLINK.
 * codeWithFlag and multiModuleCode add flag bits to the base code.
 */
package app.accessory.feedback;

/**
 * OutputFunction.java
 */
public enum OutputFunction {
	ASPECT(0x01),
	LEVEL(0x05),
	LEVEL_LOG(0x04),
	PULSE_HIGH(0x09),
	PULSE_LOW(0x08),
	BLINK(0x0A),
	BLINK_ALTERNATE(0x06),
	RANDOM(0x0b),
	CLONE(0x07),
	MULTI2(0x0c),
	MULTI3(0x0d),
	MULTI4(0x0e),
	MULTI5(0x0f),
	MULTI6(0x20),
	MULTI7(0x21),
	LEVEL_PWM(0x26),
	POSITION(0x27),
	MULTI_BLINK2(0x2A),
	MULTI_BLINK3(0x2B),
	MULTI_BLINK4(0x2C),
	MULTI_BLINK5(0x2D),
	MULTI_BLINK6(0x2E),
	MULTI_BLINK7(0x2F),
	;

	private final int code;

	private OutputFunction(int code) {
		this.code = code;
	}

	/**
	 * Returns the flagged code of the multi function for the given output count,
	 * or the code of {@link #LEVEL} for any other count.
	 * @param count the output count
	 * @return the code
	 */
	public static final int multiModuleCode(int count) {
		// Counts 2..5 add 0x40 and counts 6..7 add 4, so 2 gives 0x4c and 6 gives 0x24; a count of
		// 1 or 8 gives 0x05.
		switch(count) {
		case 2:
			return MULTI2.getCode() | 0x40;
		case 3:
			return MULTI3.getCode() | 0x40;
		case 4:
			return MULTI4.getCode() | 0x40;
		case 5:
			return MULTI5.getCode() | 0x40;
		case 6:
			return MULTI6.getCode() | 4;
		case 7:
			return MULTI7.getCode() | 4;
		default:
			return LEVEL.getCode();
		}
	}

	/**
	 * Any count outside 2..7, including 0 or negative, returns BLINK.
	 */
	public static final OutputFunction blinkForCount(int blocks) {
		switch (blocks) {
		case 2:
			return MULTI_BLINK2;
		case 3:
			return MULTI_BLINK3;
		case 4:
			return MULTI_BLINK4;
		case 5:
			return MULTI_BLINK5;
		case 6:
			return MULTI_BLINK6;
		case 7:
			return MULTI_BLINK7;
		default:
			return BLINK;
		}
	}

	public static final OutputFunction multiForCount(int blocks) {
		switch (blocks) {
		case 2:
			return MULTI2;
		case 3:
			return MULTI3;
		case 4:
			return MULTI4;
		case 5:
			return MULTI5;
		case 6:
			return MULTI6;
		case 7:
			return MULTI7;
		default:
			return LEVEL;
		}
	}

	/**
	 * Example: BLINK 0x0A with plus set gives 0x1A.
	 */
	public int codeWithFlag(boolean plus) {
		final int code = getCode();
		return plus ? code | 0x10 : code;
	}

	public int getCode() {
		return code;
	}
}
