/*
 * Counts a station's used tracks as occupied blocks plus trains admitted but not yet standing in a
 * block. Trains refused by tryStart are held in a FIFO queue. All state is guarded by this
 * object's monitor. startQueued and startAll collect trains under the lock and call start() only
 * after releasing it.
 */
package accessory;

import app.railway.control.Block;
import app.railway.control.Segment;
import app.railway.control.StationBlock;
import app.railway.control.StationBlocks;
import app.railway.control.Startable;
import app.util.ListFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Track count limit of a station (Station.canEnter): the station blocks holding a train and the
 * trains let in that have not reached a block yet count against the limit; trains beyond it wait
 * here, stopped, and are started in their order once a track is free.
 */
final class StationQueue {
	/**
	 * Blocks of the station that currently hold a train; it is rebuilt by updateOccupied and
	 * shrunk by release and removeStarted.
	 */
	private final Set<Block> occupied = new HashSet<Block>();
	/**
	 * Trains admitted against the limit that have not yet been seen standing in an occupied block.
	 */
	private final List<Startable> started = ListFactory.newList();
	private final Deque<Startable> waiting = new ArrayDeque<Startable>();

	/**
	 * Example: two occupied blocks and one admitted train give used() 3, so with limit 3 tryStart
	 * refuses until one of them drops out.
	 */
	private int used() {
		return occupied.size() + started.size();
	}

	/** Recounts the occupied blocks; a train let in that now stands in one no longer counts twice. */
	synchronized void updateOccupied(StationBlocks blocks) {
		occupied.clear();
		for (StationBlock entry : blocks) {
			Block block = entry.getBlock();
			if (block != null && !block.getState().isFree()) {
				occupied.add(block);
			}
		}
		// A started train found standing in an occupied block is removed from started, because
		// that block already counts it.
		for (Iterator<Startable> it = started.iterator(); it.hasNext();) {
			Segment train = it.next().getSegment();
			for (Block block : occupied) {
				if (block.getState().getTrainOnBlock(train) != null) {
					it.remove();
					break;
				}
			}
		}
	}

	/** Lets the train in when a track is left under the limit. */
	synchronized boolean tryStart(Startable startable, int limit) {
		// An already admitted train is answered true again without being counted twice.
		if (started.contains(startable)) {
			return true;
		}
		if (used() < limit) {
			started.add(startable);
			return true;
		}
		return false;
	}

	synchronized void enqueue(Startable startable) {
		// Duplicates are refused, so a train that asks repeatedly keeps its first place in line.
		if (!waiting.contains(startable)) {
			waiting.add(startable);
		}
	}

	/** Starts waiting trains in their order while tracks are left; they are started outside the lock. */
	void startQueued(int limit) {
		List<Startable> toStart = ListFactory.newList();
		synchronized (this) {
			// poll takes the head, so trains leave in arrival order. Each is moved into started
			// before the lock is released, so the count already includes it.
			while (!waiting.isEmpty() && used() < limit) {
				Startable next = waiting.poll();
				started.add(next);
				toStart.add(next);
			}
		}
		for (Startable s : toStart) {
			s.start();
		}
	}

	/** Releases every waiting train (no limit any more, or the station is gone). */
	void startAll() {
		List<Startable> toStart;
		synchronized (this) {
			// The queue is copied and emptied before any start() runs. These trains are not added
			// to started, so they do not count against any limit.
			toStart = new ArrayList<Startable>(waiting);
			waiting.clear();
		}
		for (Startable s : toStart) {
			s.start();
		}
	}

	/** Forgets a train that no longer heads for the station; true if it was waiting or let in. */
	synchronized boolean removeWaiting(Segment train) {
		// Every matching entry is removed from both collections, not just the first one.
		boolean removed = false;
		for (Iterator<Startable> it = waiting.iterator(); it.hasNext();) {
			if (it.next().getSegment() == train) {
				it.remove();
				removed = true;
			}
		}
		for (Iterator<Startable> it = started.iterator(); it.hasNext();) {
			if (it.next().getSegment() == train) {
				it.remove();
				removed = true;
			}
		}
		return removed;
	}

	/** A block left the station: it no longer holds one of its tracks. */
	synchronized void removeStarted(Block block) {
		// Like release, this only drops the block from the occupied set.
		occupied.remove(block);
	}

	/** A station block became free. */
	synchronized void release(Block block) {
		occupied.remove(block);
	}
}
