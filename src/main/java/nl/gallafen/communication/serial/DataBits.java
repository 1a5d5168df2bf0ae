/*
 * Data bits per character, 5 to 8, as shared coded values labelled like "8 bits".
 */
package nl.gallafen.communication.serial;

import app.util.CodedValue;
import app.util.ImmutableList2;

public final class DataBits extends CodedValue {
	public static final DataBits DATA_5 = new DataBits(5);
	public static final DataBits DATA_6 = new DataBits(6);
	public static final DataBits DATA_7 = new DataBits(7);
	public static final DataBits DATA_8 = new DataBits(8);

	private static final ImmutableList2<DataBits> COMMON_SIZES = ImmutableList2.of(DATA_8, DATA_7, DATA_6, DATA_5);

	private DataBits(int bits) {
		super(bits, bits + " bits");
	}

	/**
	 * Unsupported sizes fall back to DATA_8; for example, fromBits(9) returns DATA_8.
	 */
	public static DataBits fromBits(int bits) {
		for (DataBits e : COMMON_SIZES) {
			if (e.getCode() == bits) {
				return e;
			}
		}
		return DATA_8;
	}
}
