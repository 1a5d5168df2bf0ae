package app.brivomex;

/**
 * Een tijdsbereik met een minimum en een maximum.
 */
public final class TimeoutRange {
	
	// ======================================================================
	// Constants
	public static TimeoutRange DEFAULT = new TimeoutRange(0, 1000);
	
	// ======================================================================
	// Instance variables
	private int minimum;
	private int maximum;
	
	// ======================================================================
	// Constructors
	private TimeoutRange(int minimum, int maximum) {
		// The constructor is private, so DEFAULT, 0 to 1000, is the only instance; nothing checks
		// that minimum stays at or below maximum.
		this.minimum = minimum;
		this.maximum = maximum;
	}
	

	// ======================================================================
	// Methods
	
	/**
	 * Haal de maximale hoeveelheid tijd op.
	 * @return maximum
	 */
	public int getMaximum() {
		return maximum;
	}
	
	/**
	 * Haal de minimale hoeveelheid tijd op.
	 * @return minimum
	 */
	public int getMinimum() {
		return minimum;
	}

}
