/*
 * Decoder protocols, each with an integer code and a label, two of the labels translated. Codes
 * resolve through a shared EnumValueMap, and DEFAULT is the fallback for unknown codes.
 */
package train.net.protocol;

import app.util.EnumValueMap;
import app.util.Messages;
import app.util.NamedValue;

public enum DecoderProtocol implements ProtocolChecks, NamedValue<DecoderProtocol> {

	DEFAULT (0, Messages.translate("protocol.default")),
	ANALOG (1, Messages.translate("protocol.analog")),
	DCC (2, "DCC"),
	MOTOROLA (3, "Motorola"),
	SELECTRIX (4, "Selectrix"),
	FMZ (5, "FMZ"),
	BUS (6, "Bus");


	/**
	 * Built from values(), so every constant is available to fromCode.
	 */
	private static final EnumValueMap<DecoderProtocol> protocols =
			EnumValueMap.of(DecoderProtocol.values());

	private final int code;
	private final String label;

	private DecoderProtocol(int code, String text) {
		this.code = code;
		this.label = text;
	}

	public static DecoderProtocol fromCode(int code) {
		// An unknown code, e.g. 9, returns DEFAULT rather than null.
		return protocols.getOrDefault(code, DEFAULT);
	}

	@Override
	public boolean isMotorola() {
		return this == MOTOROLA;
	}

	@Override
	public boolean isSelectrix() {
		return this == SELECTRIX;
	}

	public boolean isBus() {
		return this == BUS;
	}

	@Override
	public boolean isDcc() {
		return this == DCC;
	}

	public boolean isDefault() {
		return this == DEFAULT;
	}

	@Override
	public boolean isMaster() {
		// No decoder protocol counts as master here, unlike Protocol, where MFX does.
		return false;
	}

	@Override
	public DecoderProtocol forValue(int value) {
		return fromCode(value);
	}

	@Override
	public int getValue() {
		return code;
	}

	@Override
	public String toString() {
		return label;
	}
}
