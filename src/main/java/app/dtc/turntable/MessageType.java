/*
 * Maps DinaSys command codes to names; fromCode looks codes up in a 32-slot table filled once at
 * class load.
 */
package app.dtc.turntable;

public enum MessageType implements MessageCode {

	UNKNOWN(-1),
	EVENTS_ON(0x01),
	EVENTS_OFF(0x02),
	STATUS         (3),
	POLARITY       (4),
	TURN           (5),
	RELAY          (6),
	RESET          (7),
	STOP           (8),
	CHANGE        (10),
	VERSION       (20),
	MOTOR_SPEED   (21),
	MOTOR_KICK    (22);

	private static final MessageType[] BY_CODE;
	static {
		// Every known code must stay below 32, or filling this table throws at class load. UNKNOWN
		// is left out because its code is -1.
		BY_CODE = new MessageType[32];
		for (MessageType mt : MessageType.values()) {
			if (mt.isKnown()) {
				BY_CODE[mt.code] = mt;
			}
		}
	}

	public static MessageType fromCode(int code) {
		if (code >= 0 && code < BY_CODE.length) {
			MessageType mt = BY_CODE[code];
			if (mt != null) {
				return mt;
			}
		}
		// Negative, too large or unassigned codes, such as 9, give UNKNOWN.
		return UNKNOWN;
	}

	private final int code;

	private MessageType(int code) {
		this.code = code;
	}

	public boolean matches(DtcMessage msg) {
		return msg != null && msg.getCode() == code;
	}

	@Override
	public int getValue() {
		return code;
	}
	
	public boolean isKnown() {
		return this != UNKNOWN;
	}
}
