package device.gbm16;

public class ValueDecoder {

	public static float decodeCurrent(int code) {
		// Without this check, code 0 would decode to 1.0 × 0.0001 instead of zero.
		if (code == 0)
			return 0.0f;
		// low 4 bits: mantissa, higher bits: exponent
		return Float.intBitsToFloat(((code & 15) << (29 - 10))
				 | ((127 + (code >> 4)) << 23)) * 0.0001f;
	}

	// low 5 bits: mantissa, higher bits: exponent
	public static float decodeLevel(int code) {
		return Float.intBitsToFloat(((code & 31) << (29 - 11))
				 | ((127 + (code >> 5)) << 23)) * 0.032f;
	}

}
