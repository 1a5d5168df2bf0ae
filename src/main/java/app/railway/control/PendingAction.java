/*
 * Request to put one controller into a target state, optionally after a delay in milliseconds. It
 * forwards checks and state changes to the controller and its reservation. It also detects when
 * the controller's target state has moved on since the request was made.
 */
package app.railway.control;

public final class PendingAction {

	private final Controller track;
	private final StateValue state;
	private final int delay;

	public PendingAction(final Controller track, final StateValue state) {
		this(track, state, 0);
	}
	
	public PendingAction(final Controller track, final StateValue state, final int delay) {
		this.track = track;
		this.state = state;
		this.delay = delay;
	}

	public Controller getTrack() {
		return track;
	}

	public boolean checkState(boolean permitControl) {
		// getBlock reads the controller's reservation on every call, so checks always see its
		// current value.
		return getBlock().allows(permitControl, state);
	}

	public int getDelay() {
		return delay;
	}
	
	public boolean applyState(boolean force) {
		return track.setState(state, force);
	}

	public Reservation getBlock() {
		return track.getReservation();
	}

	public void release(boolean unreserve) {
		// Applies the state when unreserving, or when the controller's target no longer matches
		// this request.
		if (unreserve || isStale()) {
			track.applyState(state); // switch request (setTargetState only marked the state as changing)
		}
	}

	public int getSize() {
		return getBlock().getCount();
	}

	public StateValue getState() {
		return state;
	}

	public boolean isFree() {
		return track.getReservation().isFree();
	}
	
	public boolean isLocked() {
		return getBlock().isOccupied();
	}

	public boolean isActive() {
		return track.isActive();
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || !obj.getClass().equals(PendingAction.class)) {
			return false;
		}
		final PendingAction other = (PendingAction) obj;
		return track.equals(other.track) && state.equals(other.state) && delay == other.delay;
	}

	@Override
	public int hashCode() {
		// Delay is left out of the hash but is compared in equals; equal actions still share track
		// and state, so equal objects keep equal hashes.
		return track.hashCode() ^ state.hashCode();
	}

	public void reset() {
		// The comparison with the default state is by reference, so resetting is skipped only when
		// the very same default object is requested.
		if (state != track.getDefaultState()) {
			track.reset();
		}
	}

	public void advance() {
		// Loops while the reservation is reserved. It stops once the reservation has control;
		// otherwise it tries to swap in a copy with control set. If reserve fails, it re-reads the
		// reservation and tries again.
		for (Reservation block = track.getReservation(); block.isReserved(); block = getBlock()) {
			if (block.isControl()) {
				break;
			}
			final Reservation other = block.withControl(true);
			if (track.reserve(other, block)) {
				break;
			}
		}
	}

	public boolean isStale() {
		return !track.getTargetState().equals(state);
	}

	@Override
	public String toString() {
		return track.getName() + " -> " + state + " (" + delay + " ms)";
	}

}
