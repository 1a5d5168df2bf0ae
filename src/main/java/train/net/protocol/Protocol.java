package train.net.protocol;

import app.util.EnumValueMap;
import app.util.Messages;
import app.util.NamedValue;

public enum Protocol implements NamedValue<Protocol>, ProtocolChecks {

	/**
	 * Codes differ from declaration order; Address.compareTo uses enum order, so ANALOG sorts
	 * before SELECTRIX despite its code.
	 */
	NONE (-1, "-"),
	ANALOG (0, Messages.translate("protocol.analog")),
	/**
	 * These codes differ from DecoderProtocol's, e.g. DCC is 3 here and 2 there.
	 */
	DCC (3, "DCC"),
	MOTOROLA (4, "Motorola"),
	SELECTRIX (1, "Selectrix"),
	SELECTRIX2 (2, "Selectrix2"),
	MFX (5, "MFX"),
	FMZ (6, "FMZ"),
	MCC (7, "MCC"),
	MULTI (8, "MULTI");

	/**
	 * NONE is left out of the map, so -1 and every unknown code resolve to NONE through the
	 * default in forValue.
	 */
	private static final EnumValueMap<Protocol> PROTOCOLS =
			EnumValueMap.of(new Protocol[] {ANALOG, SELECTRIX, SELECTRIX2, DCC, MOTOROLA, MFX, FMZ, MCC, MULTI});

	private final int code;
	private final String label;

	private Protocol(int code, String label) {
		this.code = code;
		this.label = label;
	}

	@Override
	public boolean isMotorola() {
		return (this == MOTOROLA);
	}

	@Override
	public boolean isSelectrix() {
		return (this == SELECTRIX);
	}

	public String getLabel() {
		return label;
	}

	@Override
	public boolean isDcc() {
		return (this == DCC);
	}

	public boolean isAnalog() {
		return (this == ANALOG);
	}

	/**
	 * @return true for a known protocol that is not analog (a decoder protocol)
	 */
	public boolean isDigital() {
		return isKnown() && !isAnalog();
	}

	/**
	 * @return false for protocol NONE, otherwise true
	 */
	public boolean isKnown() {
		return (this != NONE);
	}

	/**
	 * @return true for multi type, otherwise false
	 */
	public boolean isMulti() {
		return this == MULTI;
	}

	public boolean isSelectrix2() {
		return this == SELECTRIX2;
	}

	/**
	 * @return true for MFX, otherwise false
	 */
	@Override
	public boolean isMaster() {
		return this == MFX;
	}

	/**
	 * Implementation of {@link NamedValue#forValue(int)}.
	 */
	@Override
	public Protocol forValue(int value) {
		// Ignores this constant; any instance resolves codes the same way.
		return PROTOCOLS.getOrDefault(value, NONE);
	}

	/**
	 * Returns the protocol code.
	 */
	@Override
	public int getValue() {
		return code;
	}

	/*
	 * short description
	 */
	@Override
	public String toString() {
		return label;
	}

}
