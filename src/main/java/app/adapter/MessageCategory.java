/*
 * Maps one-byte category codes to constants, and codes without a constant resolve to UNKNOWN.
 */
package app.adapter;

public enum MessageCategory {
	UNKNOWN(-1),
	CLEAR_ALL(0),
	SERVER_CLOSED(1),
	INITIALIZE(2),
	FINALIZED(3),
	CONTROL(4),
	LOCOMOTIVE(16),
	ACCESSORY(17),
	FEEDBACK(18),
	ACTION(19),
	TRACK_ROUTE(20),
	WAGON(21),
	TRAIN(22),
	TRAIN_ROUTE(23),
	TRAIN_TYPE(24),
	BLOCK(25),
	STATION(26),
	CAR(27),
	CAR_ROUTE(28),
	LANE(30),
	INTERSECTION(31),
	INTERFACE(32),
	BOOSTER(33),
	SWITCHBOARDS(48),
	SETTINGS(49),
	PROJECT(50),
	NETWORK(51),
	FILES(52),
	TIME(53),
	IMAGE(54),
	PORTS(55),
	MEASUREMENTS(56),
	;
	
	
	public boolean isKnown() {
		return this != UNKNOWN;
	}
	
	public int getCode() {
		return code;
	}
	
	
	/**
	 * Codes below 0 or above 255, and unassigned ones such as 5 or 29, return UNKNOWN.
	 */
	public static MessageCategory fromCode(int code) {
		
		if(code >= 0 && code < byCode.length) {
			
			MessageCategory val = byCode[code];
			
			if(val != null)
				return val;
		}
		
		return UNKNOWN;
	}
	
	
	private final int code;
	
	
	private MessageCategory(int code) {
		
		this.code = code;
	}
	
	
	/**
	 * The 256 slots cover every unsigned byte value, which is what Message.getCategory passes in.
	 */
	private static final MessageCategory[] byCode = new MessageCategory[256];
	
	static {
		// UNKNOWN is skipped because -1 is not a valid index, and values() works here because the
		// constants are built before this block runs.
		for(MessageCategory value : values()) {
			
			if(value.isKnown())
				byCode[value.getCode()] = value;
		}
	}
}
