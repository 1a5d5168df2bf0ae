/*
 * Lists the GBM16 command codes with whether each expects a reply, and maps received codes back to
 * constants through a 32-slot table built once at class load.
 */
package device.gbm16;

public enum Gbm16MessageType {

	DEBUG(0, false), IDENTIFY(1), REQ_UPDATE(2,false), UPDATE_FILE(3),
	UPDATE_BLOCK(4), UPDATE_DONE(5), SERIALIZE(6, false), CONF_SET(12), CONF_GET(13),
	VISUAL_IDY_SET(14), VISUAL_IDY_GET(15), FAST_STAT_GET(16), FAST_STAT_NFC(17),
	SLOW_STAT_GET(18), SLOW_STAT_NFC(19), OUTPUT_SET(20),
	UNKNOWN(-1);
	
	private final int code;
	private final boolean replyExpected;

	Gbm16MessageType(int code) {
		this(code, true);
	}
	
	Gbm16MessageType(int code, boolean replyExpected) {
		this.code = code;
		this.replyExpected = replyExpected;
	}
	
	/**
	 * Indexed by code & 0x1f; slots no constant uses hold UNKNOWN, so fromCode(7) returns UNKNOWN.
	 */
	private final static Gbm16MessageType[] BY_CODE = new Gbm16MessageType[32];
	
	static {
		for (Gbm16MessageType type: values()) {
			if(type.hasCode()) {
				BY_CODE[type.code & 0x1f] = type;
			}
		}
		for (int i = 0; i < BY_CODE.length; i++) {
			if (BY_CODE[i] == null) {
				BY_CODE[i] = Gbm16MessageType.UNKNOWN;
			}
		}
	}
	
	public boolean hasCode() {
		return code >= 0;
	}
	
	public boolean expectsReply() {
		return replyExpected;
	}

	public static Gbm16MessageType fromCode(int value) {
		// Codes outside 0 to 31 return UNKNOWN without touching the table.
		return ((value < 0) || (value > 31))? UNKNOWN : BY_CODE[value & 0x1f];
	}

	public int getCode() {
		return code;
	}
	
}
