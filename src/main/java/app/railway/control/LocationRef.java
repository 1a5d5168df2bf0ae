/*
 * Immutable singly linked chain of locations, each holding an address, a polarity and an inverted
 * flag. Factories return none() or skip the link when the address is not positive. Edits rebuild
 * only the nodes that change and reuse unchanged ones through withNext. encode and fromEncoded
 * pack one link into an int: the low 16 bits hold the address, 0x10000 marks unknown polarity,
 * 0x20000 inverted polarity, and 0x40000 the inverted flag.
 */
package app.railway.control;

import app.util.Comparisons;

public final class LocationRef extends Occupancy {

	private final int			address;
	
	private final Polarity		polarity;
	private final boolean		inverted;
	
	private final LocationRef	next;

	private LocationRef(int addr, Polarity pol, boolean rev, LocationRef nxt) {

		address	= addr;
		polarity= pol;
		inverted= rev;
		
		next	= nxt;
	}
	

	public static Occupancy create(int addr) {

		return	create (addr,Polarity.UNKNOWN,false);
	}

	
	public static Occupancy	create(int addr, Polarity polarity) {
				
		return	create (addr,polarity,false);
	}

	
	public static Occupancy create(int addr, Polarity polarity, boolean rev) {
		
		// An address of zero or below gives none() instead of a LocationRef.
		return	 addr > 0 ? new LocationRef (addr,polarity,rev,null) : none();
	}

	
	public static LocationRef createChained(int addr, Polarity pol, LocationRef nxt) {

		// A non-positive address drops this link and returns nxt as is, possibly null.
		return	addr > 0 ? new LocationRef (addr,pol,false,nxt) : nxt;
	}


	public static LocationRef fromEncoded(int encoded, LocationRef nxt) {

		int addr = encoded & 0xFFFF;
		boolean dir	= (encoded & 0x40000) != 0;
		
		boolean revPol = (encoded & 0x20000) != 0;
		boolean unkPol = (encoded & 0x10000) != 0;	
		
		// The unknown bit wins over the inverted-polarity bit. Example: 0x20005 gives address 5,
		// INVERTED polarity and a false flag. Unlike the factories, an address of 0 is kept here.
		Polarity pol = unkPol ? Polarity.UNKNOWN : revPol ? Polarity.INVERTED : Polarity.NORMAL;
		
		return	new LocationRef (addr,pol,dir,nxt);
	}

	
	public boolean isSame(LocationRef other) {

		return	address == other.address
					&&	polarity == other.polarity
					&&	inverted == other.inverted
					&&	Comparisons.equalObjects(next,other.next);
	}

	@Override
	public Kind getKind() {
		
		return	Kind.VEHICLE;
	}

	public LocationRef findByAddress(int addr) {

		if (address == addr) {
			return	this;
		}
		LocationRef nxt	= this.next;

		// Walks the chain recursively and returns null when no link has addr.
		return	nxt != null ? nxt.findByAddress(addr) : null;

	}

	public LocationRef withNext(LocationRef nxt) {

		// Returns this when next is already nxt, so unchanged tails keep their nodes.
		return	next == nxt ? this : new LocationRef (address,polarity,inverted,nxt);
	}
	
	public LocationRef withoutAddress(int addr) {

		LocationRef	nxt	= next;
		
		nxt	= nxt != null ? nxt.withoutAddress(addr) : null;
		
		// Removes every link with addr, not just the first. Example: 3→5→3 without 3 becomes 5.
		return	address != addr ? withNext (nxt) : nxt;
	}

	
	public int	getAddress() {

		return	 address;
	}

	public LocationRef	getNext() {

		return	next;
	}

	public Polarity	getPolarity() {

		return	polarity;
	}

	/** Encodes this object to an integer. */
	public int	encode() {

		int result = address & 0xFFFF;
		if (inverted) {
			result |= 0x40000;
		}
		// A null polarity is also encoded as unknown, so decoding it gives UNKNOWN.
		if (polarity == null || polarity == Polarity.UNKNOWN) {
			result |= 0x10000;
		}
		else
		if (polarity.isInverted()) {
			result |= 0x20000;
		}
		return	result;
	}

	
	public boolean isInverted() {

		return	inverted;
	}
	

	@Override
	public boolean equals(Object other) {
		return	this == other
				||	other != null
					&&	LocationRef.class == other.getClass() && isSame((LocationRef)other);
	}
	
	@Override
	public int hashCode() {

		// Hashes only the address, which equal objects always share.
		return	address;
	}
	
	@Override
	public String toString() {

		return "Loc address=" + address + ", polarity=" + polarity + ", " + next;
	}
}
