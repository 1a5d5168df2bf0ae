package app.flow.path;

import app.railway.control.RouteUtil;
import app.railway.control.TrackBlock;
import app.railway.control.TrackPosition2;
import app.railway.control.Target;
import app.railway.control.TurnDirection;
import app.railway.control.WaitingChance;
import accessory.Lane;
import c.a.m.e.node.Node;
import c.a.m.e.node.NodeHolder;
import app.util.DequeList;
import app.util.ImmutableList2;

import java.util.Comparator;
import java.util.Random;

public final class RandomRouter extends RouteTracker {

	private static final Comparator<TrackPosition2> byWeight = new WeightComparator();

	public RandomRouter(ScanController controller) {
		super(controller);
		// Runs after the RouteTracker constructor has set up the controller.
		refresh();
	}

	/**
	 * Consumes items: the caller's list is reversed or emptied.
	 */
	public static final ImmutableList2<TrackPosition2> pickWeighted(DequeList<TrackPosition2> items) {
		final int size = items.size();
		// Lists of zero or one item need no ordering.
		if (size <= 1) {
			return ImmutableList2.copyOf(items);
		}
		int totalWeight = 0;
		for (TrackPosition2 item : items) {
			Target track = item.getTrack();
			totalWeight += track.getDistance();
		}
		// When the total weight equals the item count, the items are returned shuffled, with no
		// weighted draw.
		if (totalWeight == size) {
			items.shuffle();
			return ImmutableList2.copyOf(items);
		}

		// draw the remaining items in random order, weighted by their tracks' distances
		final TrackPosition2[] temp = new TrackPosition2[size];
		// Seeded from nanoTime, so the order differs between runs.
		Random random = new Random(System.nanoTime());
		int i = 0;
		while (i < size) {
			// Weights 3,1,2 (total 6) with value 4: the running sums are 3 then 4, so the second
			// item is taken.
			int value = totalWeight > 0 ? random.nextInt(totalWeight) : 0;
			Target trackA;
			final int itemCount = items.size();
			int sum = 0;
			for (int j = 0; j < itemCount; j++) {
				TrackPosition2 position = items.get(j);
				trackA = position.getTrack();
				int weight = trackA.getDistance();
				sum += weight;
				if (sum >= value) {
					TrackPosition2 item = items.remove(j);
					// The taken weight leaves the total, so the next draw covers only the
					// remaining items.
					totalWeight -= weight;
					temp[i] = item;
					i++;
					break;
				}
			}
		}

		return ImmutableList2.of(temp);
	}

	@Override
	protected final Lane buildResult(TrackPosition2 last, ImmutableList2<TrackPosition2> subsequent) {
		// A finishing router, or one with no next positions, proposes no lane.
		if (isEnabled() || subsequent.isEmpty()) {
			return Lane.EMPTY;
		}

		final TurnDirection turn = last.toLocation().getType();
		final TrackBlock arrival = getRouteContext();
		Lane fallback = Lane.EMPTY;

		for (TrackPosition2 position : subsequent) {
			if (canTakeRoute(position)) {
				Lane result = Lane.create(last, position, turn);
				if (!result.isEmpty()) {
					// Lanes that return to the same position or in which the car does not fit
					// are kept only as the first fallback.
					if (last.isSame(position) || !RouteUtil.fitsWithin(position.getTrack(), arrival)) {
						if (fallback.isEmpty()) {
							fallback = result;
						}
					}
					else {
						return result;
					}
				}
			}
		}

		return fallback;
	}

	@Override
	public WaitingChance createTimes(Target trackSignal) {
		return trackSignal.getLampState();
	}

	@Override
	protected final ImmutableList2<TrackPosition2> expand(TrackPosition2 position) {
		NodeHolder holder = position.toLocation();
		// Unlinked locations have no neighbours to expand.
		if (!holder.hasValidNode()) {
			return ImmutableList2.empty();
		}

		final Node node = holder.getNode();
		DequeList<TrackPosition2> candidates = DequeList.empty();
		node.accept(new CandidateCollector(this, candidates));

		return pickWeighted(candidates);
	}

	@Override
	public void release(final Target target) {
		// Any change of target discards the current route state.
		reset();
	}

}
