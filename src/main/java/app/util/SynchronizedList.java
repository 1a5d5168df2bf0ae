/*
 * Holds a set of listeners behind a read-write lock. add, remove and clear reassign the items
 * field under the write lock, while snapshot and iterator read the current set under the read
 * lock. Iteration runs over the set that snapshot captured, outside the lock.
 */
package app.util;

import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

public final class SynchronizedList<L> implements Iterable<L>
	{
	private final ReentrantReadWriteLock lock=new ReentrantReadWriteLock();

	private ImmutableSet<L> items;



	private SynchronizedList() { items=ImmutableSet.empty(); }



	public static <L> SynchronizedList<L> empty()
		{ return new SynchronizedList<L>(); }



	public int add(final L listener)
		{
		final WriteLock write=lock.writeLock();
		write.lock();
		try
			{
			items=items.plus(listener);
			// The size after the change is read while the write lock is still held.
			return items.size();
			}
		finally
			{ write.unlock(); }
		}



	public ImmutableSet<L> snapshot()
		{
		final ReadLock read=lock.readLock();
		read.lock();
		try
			{ return items; }
		finally
			{ read.unlock(); }
		}



	public int remove(final L listener)
		{
		final WriteLock write=lock.writeLock();
		write.lock();
		try
			{
			items=items.minus(listener);
			return items.size();
			}
		finally
			{ write.unlock(); }
		}



	public void clear()
		{
		final WriteLock write=lock.writeLock();
		write.lock();
		try
			{
			items=ImmutableSet.empty();
			}
		finally
			{ write.unlock(); }
		}



	@Override public Iterator<L> iterator()
		{ return snapshot().iterator(); }
	}
