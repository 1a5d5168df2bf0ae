package accessory;

/**
 * The mode of issuing stop 
 */
public enum StopMode {
	NONE,
	ENTRY,
	BRAKE,
	STOP,
	HALT;
	
	/**
	 * @return true if the mode is NONE
	 */
	public boolean isNone() {
		return this == NONE;
	}
	
	/**
	 * @return true if the mode is STOP
	 */
	public boolean isStop() {
		return this == STOP;
	}
	
	/**
	 * @return true if the mode is ENTRY
	 */
	public boolean isEntry() {
		return this == ENTRY;
	}

	/**
	 * Compares declaration order: NONE, ENTRY, BRAKE, STOP, HALT. For example,
	 * HALT.isLaterThan(STOP) is true. Reordering the constants changes the result.
	 */
	public boolean isLaterThan(StopMode old) {
		return this.ordinal() > old.ordinal();
	}
	
	/**
	 * @return true if the mode is HALT or STOP
	 */
	public boolean isStopOrHalt() {
		return this == STOP || this == HALT;
	}
	
}
