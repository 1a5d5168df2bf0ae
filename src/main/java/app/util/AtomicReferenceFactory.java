/*
 * Creates AtomicReference objects, either empty or holding an initial value whose type may be a
 * subtype of the reference's type.
 */
package app.util;

import java.util.concurrent.atomic.AtomicReference;

public final class AtomicReferenceFactory
	{
	public static <T> AtomicReference<T> newAtomicReference()
		{ return new AtomicReference<T>(); }

	public static <T,V extends T> AtomicReference<T> newAtomicReference(final V value)
		{ return new AtomicReference<T>(value); }
	}
