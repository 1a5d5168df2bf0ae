/*
 * Keeps one TrainState per train segment in an immutable list that is replaced, never modified, on
 * each change, so getInfos hands out a stable snapshot. Entries are created on demand and reset
 * when they are removed or cleared.
 */
package accessory;

import app.railway.control.Segment;
import app.util.ImmutableList2;

public final class TrainStateRegistry {

	private ImmutableList2<TrainState> infos = ImmutableList2.empty();

	private TrainState findInfo(final Segment train) {
		for (final TrainState info : getInfos()) {
			// Trains are matched by identity.
			if (info.getTrain() == train) {
				return info;
			}
		}
		return null;
	}

	private int indexOf(final Segment train) {
		int i = 0;
		for (final TrainState info : getInfos()) {
			if (info.getTrain() == train) {
				return i;
			}
			i++;
		}
		// Returns -1 when the train has no entry.
		return -1;
	}

	public synchronized TrainState getInfo(final Segment train) {
		TrainState info = findInfo(train);
		if (info == null) {
			info = new TrainState(train);
			// New entries go to the front of the list.
			this.infos = infos.prepend(info);
		}
		return info;
	}

	public synchronized ImmutableList2<TrainState> getInfos() {
		return infos;
	}

	public synchronized void clearInfos() {
		for (final TrainState info : getInfos()) {
			info.reset();
		}
		this.infos = ImmutableList2.empty();
	}

	public void removeInfo(final Segment train) {
		final TrainState removed;
		synchronized (this) {
			final int index = indexOf(train);
			if (index >= 0) {
				removed = infos.get(index);
				this.infos = infos.removeAt(index);
			} else {
				removed = null;
			}
		}
		// The removed entry is reset after the lock is released, so its task is cancelled outside
		// the registry's monitor.
		if (removed != null) {
			removed.reset();
		}
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Info for:");
		for (final TrainState info : getInfos()) {
			sb.append('\n');
			info.describe(sb);
		}
		return sb.toString();
	}

}
