/*
 * Immutable singly linked chain of Address2 values, built front to back by the of factories; a
 * null address adds no link and the given tail is returned instead. fromList walks a list
 * backwards so that each new head points at the chain built so far, which keeps the list order.
 * Index lookups recurse along next. Equality compares each head address and, through
 * Comparisons.equalObjects on the tails, the rest of the chain.
 */
package app.railway.control;

import app.util.Comparisons;
import java.util.List;
import java.util.ListIterator;

/**
 * Chain of address objects. Internal list. External composite.
 *
 */
public final class AddressChain {
	
	public static AddressChain of(int number)
	{
		return of(Address2.of(number));
	}
	
	public static AddressChain of(int number, AccessoryState3 direction)
	{
		return of(Address2.of(number,direction));
	}

	public static AddressChain of(int number, AccessoryState3 direction, AddressChain next)
	{
		return of(Address2.of(number,direction), next);
	}

	public static AddressChain of(Address2 address)
	{
		return of(address, null);
	}

	public static AddressChain of(Address2 a, AddressChain next)
	{
		// A null address adds no link, so of(null, next) returns next unchanged and of((Address2)
		// null) returns null.
		return a != null ? new AddressChain(a, next) : next;
	}
	
	public static AddressChain fromList(List<Address2> list)
	{
		int size = list.size();
		if (size == 0)
		{
			return null;
		}
		// Starting the iterator at size and stepping backwards builds the chain from its last
		// element, so the list [a, b] gives a then b. Null elements are dropped by of, and an
		// empty list gives null.
		ListIterator<Address2> l = list.listIterator(size);
		AddressChain next = null;
		for (;l.hasPrevious();)
		{
			next = AddressChain.of(l.previous(), next);
		}
		return next;
	}
	
	/**
	 * Construct address chain with no direction. 
	 * 
	 * @param number the address number
	 * @return chain
	 */
	public static AddressChain ofNoDirection(int number)
	{
		return AddressChain.of(Address2.ofNoDirection(number));
	}

	private final Address2 address;
	private final AddressChain next;

	private AddressChain(Address2 address, AddressChain next) 
	{
		this.address = address;
		this.next = next;
	}

	public Address2 getAddress() 
	{
		return address;
	}
	
	public boolean matches(AddressChain adr)
	{
		return this.address.equals(adr.address) && Comparisons.equalObjects(this.next, adr.next);
	}

	public AccessoryState3 getDirection() 
	{
		return address.getDirection();
	}
	public Address2 getAddressAt(int index) 
	{
		// A negative index is treated like zero and returns the head address.
		if (index <= 0)
		{
			return address;
		}
		AddressChain next = this.next;
		// An index past the end yields null here, whereas getNumberAt yields 0 in the same case.
		return next == null ? null : next.getAddressAt(index - 1);
	}

	public AddressChain getNext() 
	{
		return next;
	}

	public int getNumber() 
	{
		return address.getNumber();
	}
	
	public int getNumberAt(int index)
	{
		if (index <= 0)
		{
			return getNumber();
		}
		AddressChain missed = next;
		return missed == null ? 0 : missed.getNumberAt(index - 1);
	}

	public boolean isZero() 
	{
		return address.isZero();
	}

	// ------------ object services ---------------------

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return matches((AddressChain)obj);
	}

	@Override
	public int hashCode() 
	{
		// Only the head address is hashed, which stays consistent with equals because equal chains
		// have equal heads.
		return address.hashCode();
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append(getAddress());
		for (AddressChain next = this.getNext(); next != null; next=next.getNext())
		{
			buf.append(", ");
			buf.append(next.getAddress());
		}
		return buf.toString();
	}
}
