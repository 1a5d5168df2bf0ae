/*
 * Maps decoder settings to Mx10 fields: protocolBits and addressBits give the nibbles of the mode
 * byte, while functionBits and speedValue convert between decoder steps and 0 to 1023.
 */
package app.feedback;

import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;

/**
 * Encodings of the Mx10 vehicle messages: the protocol and speed-step mode of a decoder, and the
 * 10-bit speed value that stands for a decoder step.
 */
final class Mx10Encoder {

	/** The largest 10-bit speed value; it stands for the highest step of every decoder. */
	static final int MAX_SPEED = 0x3FF;

	private Mx10Encoder() {
	}

	/**
	 * Protocol code of a decoder, sent in the high nibble of the mode byte.
	 */
	static int protocolBits(final Protocol protocol) {
		switch (protocol) {
		case DCC:
			return 1;
		case MOTOROLA:
			return 2;
		case MFX:
			return 3;
		default:
			return 0;
		}
	}

	/**
	 * Speed-step mode of a decoder, sent in the low nibble of the mode byte: 14 steps give 1, 27
	 * and 28 steps give 2, more give 3.
	 */
	static int addressBits(final ProtocolAddress mode) {
		final int steps = mode.getNumber();
		// For example 126 steps give 3.
		if (steps <= 14) {
			return 1;
		}
		return steps <= 28 ? 2 : 3;
	}

	/**
	 * The 10-bit speed value of a decoder step. For example, step 14 of 28 gives 511.
	 */
	static int functionBits(final ProtocolAddress mode, final int step) {
		// The step count is at least 1 to avoid division by zero and the step is clamped to
		// 0..steps, so step 40 of 28 gives 1023.
		final int steps = Math.max(1, mode.getNumber());
		final int value = Math.max(0, Math.min(step, steps));
		return value * MAX_SPEED / steps;
	}

	/**
	 * The decoder step of a 10-bit speed value, rounded to the nearest step; the inverse of
	 * functionBits.
	 */
	static int speedValue(final ProtocolAddress mode, final int speed) {
		final int steps = Math.max(1, mode.getNumber());
		final int value = Math.max(0, Math.min(speed, MAX_SPEED));
		// Adding half of MAX_SPEED rounds to the nearest step: 511 with 28 steps gives (14308 +
		// 511) / 1023 = 14.
		return (value * steps + MAX_SPEED / 2) / MAX_SPEED;
	}
}
