package app.control;

import app.util.DequeList;

import java.util.Iterator;

/**
 * A queue of frames, which can be removed by address.
 *
 * @param <F>
 *            the frame type
 */
public final class FrameQueue<F extends Frame> {
	/**
	 * Not synchronized, so callers must serialize access.
	 */
	private final DequeList<F> frames = DequeList.empty();
	/**
	 * Private so instances come from create, which infers the frame type.
	 */
	private FrameQueue() {
		// visible only in factory method
	}
	/**
	 * Factory method for type inference.
	 * 
	 * @param <F>
	 *            the frame type
	 * @return the queue
	 */
	public static <F extends Frame> FrameQueue<F> create() {
		return new FrameQueue<F>();
	}
	/**
	 * Removes the frames for the given address.
	 * 
	 * @param address
	 *            the address
	 */
	public void removeByAddress(final int address) {
		for (final Iterator<F> iterator = frames.iterator(); iterator.hasNext();) {
			final F frame = iterator.next();
			if (frame.getAddress() == address) {
				// Removing through the iterator is safe during iteration. Every matching frame
				// goes, and the rest keep their order.
				iterator.remove();
			}
		}
	}
	public void add(final F frame) {
		frames.add(frame);
	}
	public F poll() {
		return frames.poll();
	}
	@Override
	public String toString() {
		return "Queue: " + frames;
	}
}
