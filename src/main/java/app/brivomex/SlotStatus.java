package app.brivomex;

/**
 * Status van een slot van de basisprint, met de bijbehorende code.
 */
public enum SlotStatus {
	/**
	 * -1 is used by no other constant, so UNKNOWN cannot match a real status code.
	 */
	UNKNOWN(-1),
	FREE(0), 
	COMMON(1), 
	IDLE(2), 
	IN_USE(3),
	UP_CONSISTED(64);
	
	private final int code;
	
	private SlotStatus(int code) {
		this.code = code;
	}

	public boolean isInUse() {
		return this == IN_USE;
	}
	
	public boolean isKnown() {
		return this != UNKNOWN;
	}
	
	public boolean isActive() {
		// Only COMMON and IN_USE count as active; IDLE and UP_CONSISTED do not.
		return this == COMMON || this == IN_USE; 
	}

	public int getCode() {
		return code;
	}
	
	
}
