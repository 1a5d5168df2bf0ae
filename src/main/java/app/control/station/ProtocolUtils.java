/*
 * Converts between protocol enums and the text codes of requests and events, parses on/off state
 * text, and rescales speeds. parseDecoderProtocol walks Protocol.values() through the same
 * protocolName used for sending, so DCC, MM, MFX, SX and any other protocol (by its enum name)
 * read back as sent. DCC_SHORT is the one extra code.
 */
package app.control.station;

import app.railway.control.Locomotive;
import app.util.TriState;
import train.net.protocol.DecoderProtocol;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;

/**
 * Protocol names and values of DSI2 requests and events. Decoders are named by protocol (DCC,
 * MM, MFX, SX); a DCC locomotive below the long addresses is DCC_SHORT. States are 1/0 (also
 * on/off, true/false).
 */
final class ProtocolUtils {

	private ProtocolUtils() {
	}

	private static String protocolName(Protocol protocol) {
		switch (protocol) {
		case DCC:
			return "DCC";
		case MOTOROLA:
			return "MM";
		case MFX:
			return "MFX";
		case SELECTRIX:
			return "SX";
		default:
			// Protocols without their own code go out under their enum name.
			return protocol.name();
		}
	}

	/** The accessory decoder protocol; DCC unless Motorola is set. */
	static String protocolCode(DecoderProtocol protocol) {
		// Every protocol that is not Motorola, DEFAULT included, goes out as DCC.
		return protocol.isMotorola() ? "MM" : "DCC";
	}

	static String decoderCode(ProtocolAddress decoder, boolean shortAddress) {
		Protocol protocol = decoder.getProtocol();
		// The caller decides whether the address is short; the flag has no effect for other
		// protocols.
		if (protocol == Protocol.DCC && shortAddress) {
			return "DCC_SHORT";
		}
		return protocolName(protocol);
	}

	static TriState parseState(String text) {
		if (text == null) {
			return TriState.UNKNOWN;
		}
		String value = text.trim();
		// Whitespace is trimmed, "1" and "0" must match exactly, and the words match in any case.
		// So " ON " gives TRUE and "2" gives UNKNOWN.
		if ("1".equals(value) || "on".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) {
			return TriState.TRUE;
		}
		if ("0".equals(value) || "off".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
			return TriState.FALSE;
		}
		return TriState.UNKNOWN;
	}

	/** Accessory protocol of an event; DEFAULT (matching every accessory) when absent. */
	static DecoderProtocol parseProtocol(String code) {
		// Matching is case-sensitive, so "mm" gives DEFAULT.
		if ("MM".equals(code)) {
			return DecoderProtocol.MOTOROLA;
		}
		if ("DCC".equals(code)) {
			return DecoderProtocol.DCC;
		}
		return DecoderProtocol.DEFAULT;
	}

	static Protocol parseDecoderProtocol(String code) {
		if (code == null) {
			return Protocol.NONE;
		}
		for (Protocol protocol : Protocol.values()) {
			if (protocolName(protocol).equals(code)) {
				return protocol;
			}
		}
		// protocolName never yields DCC_SHORT, so it is checked after the loop and read as DCC.
		// Null or any other code gives NONE.
		return "DCC_SHORT".equals(code) ? Protocol.DCC : Protocol.NONE;
	}

	/**
	 * A speed given on a scale of base steps, on the decoder's own steps; unchanged without a base
	 * and -1 stays -1 (no speed).
	 */
	static int scaleSpeed(Locomotive loco, int speed, int base) {
		if (speed < 0 || base <= 0) {
			return speed;
		}
		int steps = loco.getController().getNumber();
		// Float math rounds instead of truncating: speed 65 on a base of 128 for a 28-step decoder
		// gives 14.2, so 14; speed 64 gives exactly 14.
		return Math.round((float) speed * steps / base);
	}
}
