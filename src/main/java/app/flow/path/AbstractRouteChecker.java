package app.flow.path;

import app.railway.control.GroupSide;
import app.railway.control.TrackBlock;
import app.railway.control.TrackPosition2;
import app.railway.control.Target;
import accessory.CarList;

public abstract class AbstractRouteChecker implements TripProvider {

	private final ScanController context;

	public AbstractRouteChecker(ScanController context) {
		this.context = context;
	}

	protected final void release() {
		context.finish();
	}

	protected final boolean isRouteAvailable(Target signal, GroupSide side) {
		// The side must be set. A previous side also needs a non-empty signal group.
		if (side.isSet() &&
				(!signal.getSignalGroup().isEmpty() || !side.isPrevious())) {

			TrackBlock block = getRouteContext();
			if (!signal.getType().allows(block.getCarType())) {
				return false;
			}
			return block.getPermissions().allows(signal, side);
		}
		return false;
	}

	protected final boolean canTakeRoute(TrackPosition2 position) {
		Target signal = position.getTrack();
		if (!signal.isOn()) {
			return false;
		}
		CarList carList = signal.getBlock();
		int count = carList.size();
		int delay = signal.getDelay();
		// An empty list passes in any direction. Delay 0 means no limit. With delay 3, 2 cars pass
		// and 3 fail.
		return (count == 0 || carList.getDirection() == position.getMode()) &&
				(delay == 0 || count < delay);
	}

	public final TrackBlock getRouteContext() {
		return context.getTarget();
	}

	/**
	 * True while the target's route is finishing (ScanController.finish, or release() at the end of
	 * a chain): a chain stops repeating and a random router proposes no further lane.
	 */
	public final boolean isEnabled() {
		return getRouteContext().getBlock().isFinishing();
	}

	@Override public void close() {
		// do nothing
	}

	protected final void reset() {
		context.stop();
	}
}
