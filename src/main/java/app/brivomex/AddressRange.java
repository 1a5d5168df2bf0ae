package app.brivomex;

import app.util.Values;

/**
 * Een bereik van adressen voor een waarde. Dit kan één adres of twee adressen omvatten.
 */
public final class AddressRange {
	
	// ======================================================================
	// Constants
	public static final AddressRange EMPTY = new AddressRange(0, 0);

	// ======================================================================
	// Instance variables
	private final int start;
	private final int end;
	
	// ======================================================================
	// Constructors
	private AddressRange(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	
	// ======================================================================
	// Methods
	
	public static AddressRange of(int address) {
		// Address 0 means none, so of(0) returns the shared EMPTY.
		return address == 0 ? EMPTY : new AddressRange(address, address);
	}
	
	public static AddressRange ofRange(int start, int end) {
		// A zero on either side gives a one-address range: ofRange(0, 5) is 5 to 5.
		if (start == 0) {
			return of(end);
		}
		if (end == 0) {
			return of(start);
		}
		// Stored in ascending order, so "9-3" gives start 3 and end 9.
		return start < end ? new AddressRange(start, end) : new AddressRange(end, start);
	}
	
	public static AddressRange parse(String text) {
		if (text == null || text.length() == 0) {
			return EMPTY;
		}
		// Only the first '-' separates start from end.
		int index = text.indexOf('-');
		if (index < 0) {
			// Er is geen min-teken gevonden. Het is een enkel adres.
			return of(Values.parseInt(text, 0));
		}
		int start = Values.parseInt(text.substring(0, index), 0);
		int end = Values.parseInt(text.substring(index + 1), 0);
		return ofRange(start, end);
	}
	
	/**
	 * Deze waarde breng meerdere adressen onder in een waarde. Het eerste
	 * adres zit in de onderste helft, het tweede adres in de bovenste helft.
	 * Als het getal nul is, dan is er geen adres bekend.
	 * @param value nummer met twee adressen, of nul
	 * @return waarde daarvan, als nodig opgedeeld
	 */
	public static AddressRange fromPacked(int value) {
		if (value == 0) {
			return EMPTY;
		} else {
			// Low 16 bits are the start and high 16 the end, without reordering; 0x00090003 gives
			// 3 to 9.
			return new AddressRange(value & 0xFFFF, (value >>> 16) & 0xFFFF);
		}		
	}
	
	/**
	 * De waarde van het hoogste adres. Deze kan nul zijn, als er geen adres bekend is.
	 * @return hoogste adres, of 0 als er geen bekend is.
	 */
	public int getEnd() {
		return end;
	}
	
	/**
	 * Haal twee getallen bij elkaar.
	 * @return waarde bestaande uit twee getallen
	 */
	public int toPacked() {
		// Inverse of fromPacked; bits above 0xFFFF are lost. Start 3, end 9 give 0x00090003; EMPTY
		// packs to 0.
		return (start & 0xFFFF) | ((end & 0xFFFF) << 16) ;
	}
	
	/**
	 * De begin van het adres. Dit kan nul zijn, als er geen adres bekend is.
	 * @return laagste adres, of 0 als er geen bekend is.
	 */
	public int getStart() {
		return start;
	}
	
	/**
	 * Maak een tekst representatie van dit adres bereik. Als beide adressen gelijk zijn,
	 * is dit alleen dat adres, anders de twee adressen met een min-teken daartussen.
	 * @return string representatie van de adressen en hun bereik.
	 */
	public String format() {
		// Output such as "5" or "3-9" reads back through parse.
		return start == end ? Integer.toString(start) :
			   start + "-" + end;
	}

	public boolean isEmpty() {
		return start == 0 && end == 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		AddressRange r = (AddressRange) obj;
		return start == r.start && end == r.end;
	}

	@Override
	public int hashCode() {
		return start ^ end;
	}

	@Override
	public String toString() {
		return "Address range: " + start + " - " + end;
	}
	
}
