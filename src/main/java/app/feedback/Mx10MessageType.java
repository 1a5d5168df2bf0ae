package app.feedback;

/**
 * Mx10 Message type
 *
 */
public enum Mx10MessageType {
	/**
	 * Codes 0 to 3 fit the two low bits of the flags byte, below the address.
	 */
	REQ(0),
	CMD(1),
	EVT(2),
	ACK(3);

	private static final Mx10MessageType[] BY_CODE;
	
	private final int code;


	static {
		// Size 4 covers codes 0 to 3. A constant with a larger code would fail class
		// initialization.
		BY_CODE = new Mx10MessageType[4];
		for (Mx10MessageType origin : Mx10MessageType.values()) {
			
			BY_CODE[origin.code] = origin;
		}
	}
	/**
	 * Creates a new instance.
	 *
	 * @param code
	 *            the type code
	 */
	private Mx10MessageType(final int code) {
		this.code = code;
	}

	public static Mx10MessageType fromCode(final int code){
		// Codes outside 0 to 3 give null instead of throwing.
		return code < 0 || code >= BY_CODE.length ? null : BY_CODE[code];
		}

	/**
	 * Returns {@code true} if its an EVT message, {@code false} otherwise.
	 *
	 * @return {@code true} if an event, {@code false} otherwise
	 */
	public boolean isEvent() {
		return this == EVT;
	}

	/**
	 * Returns {@code true} if its an ACK message, {@code false} otherwise.
	 *
	 * @return {@code true} if an response message, {@code false} otherwise
	 */
	public boolean isAck() {
		return this == ACK;
	}

	/**
	 * return the code of this message type
	 */
	public int getCode() {
		return code;
	}
}
