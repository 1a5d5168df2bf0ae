/*
 * Buffers elements in an unbounded blocking queue. Each nextItem call hands at most one element to
 * the subclass's process, together with a flag that flips after every call.
 */
package app.control;

import app.message.bytes.FlaggedMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class ProcessingQueue<P extends FlaggedMessage, R> {
	private final BlockingQueue<R> queue;
	private final int id;
	private boolean paused;
	private boolean alternate;

	public ProcessingQueue(int id, boolean alternate) {
		this.id = id;
		this.alternate = alternate;
		this.queue = new LinkedBlockingQueue<>();
	}
	
	public final int getId() {
		return id;
	}

	// element is null when paused or nothing is queued
	protected abstract P process(boolean alternate, R element);

	public final void enqueue(R value) {
		try {
			queue.put(value);
		}
		catch (InterruptedException e) {
			// Restores the interrupt status; the value is not queued.
			Thread.currentThread().interrupt();
		}
	}
	
	public final synchronized void setPaused(boolean paused) {
		this.paused = paused;
	}

	public final synchronized P nextItem() {
		R msg  = null;
		if (!paused) {
			msg = queue.poll();
		}
		// process runs even when paused or when the queue is empty, receiving null. The flag still
		// toggles on every call, so it tracks calls to nextItem, not elements.
		P p = process(alternate, msg);
		alternate = !alternate;
		return p;
	}
}
