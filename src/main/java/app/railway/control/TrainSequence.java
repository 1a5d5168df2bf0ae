package app.railway.control;

import accessory.LocUtil;
import app.util.ImmutableList2;
import app.util.Preconditions;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Immutable sequence of trains on blocks. It holds either one active train with an empty list, or
 * a list of two or more trains with the active train taken from that list. FREE and ZOMBIE hold
 * neither.
 */
public final class TrainSequence implements PortSource<Segment> {

	private final static ImmutableList2<TrainTarget> EMPTY_TRAINS = ImmutableList2.empty();
	/**
	 * FREE and ZOMBIE hold identical data and are told apart only by identity.
	 */
	public final static TrainSequence FREE = new TrainSequence(null, EMPTY_TRAINS);
	public final static TrainSequence ZOMBIE = new TrainSequence(null, EMPTY_TRAINS);

	private final ImmutableList2<TrainTarget> trains;
	private final TrainTarget activeTrain;

	private TrainSequence(TrainTarget active, ImmutableList2<TrainTarget> trains) {
		this.activeTrain = active;
		this.trains = trains;
	}

	/**
	 * An empty list gives FREE for a negative index and ZOMBIE otherwise. A single entry drops the
	 * list. An out-of-range index selects the head: index 5 on three trains makes the first one
	 * active.
	 */
	public static TrainSequence ofList(final int index, List<TrainTarget> list) {
		final int size = list.size();

		if (size == 0) {
			return index < 0 ? FREE : ZOMBIE;
		} else if (size == 1) {
			return ofActiveTrain(list.get(0));
		} else {
			ImmutableList2<TrainTarget> trains = ImmutableList2.copyOf(list);
			TrainTarget first = list.get(index < 0 || index >= size ? 0 : index);
			return new TrainSequence(first, trains);
		}
	}

	/**
	 * Same rules as ofList, applied to an array.
	 */
	public static TrainSequence ofVarargs(final int index, TrainTarget... args) {
		final int size = args.length;

		if (size == 0) {
			return index < 0 ? FREE : ZOMBIE;
		} else if (size == 1) {
			return ofActiveTrain(args[0]);
		} else {
			ImmutableList2<TrainTarget> trains = ImmutableList2.of(args);
			// apply the provided index or the head train otherwise
			TrainTarget active = args[index < 0 || index >= size ? 0 : index];
			return new TrainSequence(active, trains);
		}
	}

	public static TrainSequence ofActiveTrain(TrainTarget active) {
		Preconditions.checkNotNull("activeTrain", active);
		return new TrainSequence(active, EMPTY_TRAINS);
	}

	/**
	 * If the block is already in the sequence, the sequence is returned unchanged.
	 */
	public TrainSequence pushTrain(Segment block, GroupSide dir) {
		if (containsBlock(block)) {
			return this;
		}

		return addTrain(TrainTarget.route(block, dir));
	}

	public TrainSequence addTrainBehind(Segment block, GroupSide direction) {
		if (containsBlock(block)) {
			return this;
		}

		TrainTarget train = TrainTarget.shunt(block, direction);
		return addTrain(train);
	}

	/**
	 * The changed or added train becomes active. With a list, a next direction works at the head
	 * and any other direction at the tail.
	 */
	public TrainSequence moveTrainWithSpeed(Segment block, GroupSide direction, double speed,
			RollingStock stock) {
		if (activeTrain == null) {
			return new TrainSequence(TrainTarget.control(block, direction, speed, stock),
					EMPTY_TRAINS);
		}

		final int activeCount = trains.size();

		// With a single train, it is updated in place on the same block. Otherwise a pair is
		// formed, with the new train first for next and last for any other direction.
		if (activeCount == 0) {
			if (activeTrain.getTrain() == block) {
				TrainTarget updated = activeTrain.withTarget(direction, speed, stock);
				return ofActiveTrain(updated);
			} else {
				TrainTarget train = TrainTarget.control(block, direction, speed, stock);
				// the new train becomes the active one
				return direction.isNext()
						? ofVarargs(0, train, activeTrain)
						: ofVarargs(1, activeTrain, train);
			}
		} else {
			if (direction.isNext()) {
				// change at head
				TrainTarget header = trains.first();

				if (header.getTrain() == block) {
					TrainTarget updated = header.withTarget(direction, speed, stock);
					return ofList(0, trains.replaceAt(0, updated));
				} else {
					TrainTarget train = TrainTarget.control(block, direction, speed, stock);
					return ofList(0, trains.prepend(train));
				}
			} else {
				// change at tail
				int index = activeCount - 1;
				TrainTarget tail = trains.last();

				if (tail.getTrain() == block) {
					TrainTarget updated = tail.withTarget(direction, speed, stock);
					return ofList(index, trains.replaceAt(index, updated));
				} else {
					TrainTarget train = TrainTarget.control(block, direction, speed, stock);
					// activeCount is the old size, which equals the index of the appended train.
					return ofList(activeCount, trains.append(train));
				}
			}
		}
	}

	/**
	 * Does nothing when there is no active train or when it already sits on the given side. The
	 * active train keeps its list position.
	 */
	public TrainSequence updateNeighborTrain(GroupSide dir, final float length) {
		if (activeTrain == null || activeTrain.getLocation() == dir) {
			return this;
		}

		final int size = trains.size();
		TrainTarget train = activeTrain.withOffset(length);

		if (size == 0) {
			return ofActiveTrain(train);
		}

		// Found by equals on the train, not by its block.
		int index = trains.indexOf(activeTrain);

		if (index < 0) {
			return this;
		}

		ImmutableList2<TrainTarget> list = trains.replaceAt(index, train);
		return ofList(index, list);
	}

	public TrainSequence setTrainAttribute(Segment block, RouteStatus status, float attr) {
		int index = indexOfBlock(block);

		if (index < 0) {
			return this;
		}

		// For a single train, index 0 means the block is the active one.
		if (trains.isEmpty()) {
			// no block list → active train
			TrainTarget train = activeTrain.withMode(status, attr);
			return ofActiveTrain(train);
		}

		final int activeIndex;
		final Segment activeBlock = activeTrain.getTrain();

		// index of the active train
		if (activeBlock == block) {
			activeIndex = index;
		} else {
			// A negative result here makes ofList select the head.
			activeIndex = indexOfBlock(activeBlock);
		}

		// replace the train in the list
		TrainTarget replaced = trains.get(index).withMode(status, attr);
		ImmutableList2<TrainTarget> list = trains.replaceAt(index, replaced);

		// ofList takes the active train from the rebuilt list, so a replaced active train stays
		// active.
		return ofList(activeIndex, list);
	}

	public TrainSequence updateSpeed(Segment block, double speed, RollingStock stock) {
		int index = indexOfBlock(block);

		if (index < 0) {
			return this;
		}

		TrainTarget train;

		if (trains.isEmpty()) {
			// no block list → active train
			train = activeTrain.withPosition(speed, stock);
			// The identity check keeps this instance when withPosition returns the same train.
			return train == activeTrain ? this : ofActiveTrain(train);
		}

		final int activeIndex;
		final Segment activeBlock = activeTrain.getTrain();

		// index of the active train
		if (activeBlock == block) {
			activeIndex = index;
		} else {
			activeIndex = indexOfBlock(activeBlock);
		}

		// replace the train in the list
		train = trains.get(index).withPosition(speed, stock);

		// check if train did not change
		if (train == trains.get(index)) {
			return this;
		}

		ImmutableList2<TrainTarget> list = trains.replaceAt(index, train);
		return ofList(activeIndex, list);
	}

	public TrainSequence updateTrainState(Segment block, TrackRoute options) {
		int index = indexOfBlock(block);

		if (index < 0) {
			return this;
		}

		TrainTarget train;

		if (trains.isEmpty()) {
			// no block list → active train
			train = activeTrain.withOptions(options);
			return train == activeTrain ? this : ofActiveTrain(train);
		}

		final int activeIndex;
		final Segment activeBlock = activeTrain.getTrain();

		// index of the active train
		if (activeBlock == block) {
			activeIndex = index;
		} else {
			activeIndex = indexOfBlock(activeBlock);
		}

		// replace the train in the list
		train = trains.get(index).withOptions(options);

		// check if train did not change
		if (train == trains.get(index)) {
			return this;
		}

		ImmutableList2<TrainTarget> list = trains.replaceAt(index, train);
		return ofList(activeIndex, list);
	}

	/**
	 * Unlike the other updates, the released train becomes the active one. Once a list exists,
	 * only the list is searched.
	 */
	public TrainSequence advanceTrain(Segment block) {
		if (activeTrain == null) {
			return this;
		}

		if (trains.isEmpty()) {
			if (activeTrain.getTrain() == block) {
				TrainTarget train = activeTrain.asReleasing();
				return train == activeTrain ? this : ofActiveTrain(train);
			} else {
				// blocks are mismatching and only one train exists
				return this;
			}
		}

		int index = indexOfBlockInList(block);

		if (index < 0) {
			return this;
		}

		TrainTarget train = trains.get(index);
		train = train.asReleasing();

		// check if train did not change
		if (train == trains.get(index)) {
			return this;
		}

		ImmutableList2<TrainTarget> list = trains.replaceAt(index, train);
		return ofList(index, list);
	}

	public TrainSequence unlinkTrain(Segment block, boolean stopped) {
		int index = indexOfBlock(block);

		if (index < 0) {
			return this;
		}

		TrainTarget train;

		if (trains.isEmpty()) {
			// no block list → active train
			if (stopped && !activeTrain.getOptions().isAvailable()) {
				return this;
			}

			train = activeTrain.withoutOptions();
			return train == activeTrain ? this : ofActiveTrain(train);
		}

		final int activeIndex;
		final Segment activeBlock = activeTrain.getTrain();

		// index of the active train
		if (activeBlock == block) {
			activeIndex = index;
		} else {
			activeIndex = indexOfBlock(activeBlock);
		}

		// replace the train in the list
		train = trains.get(index);

		// Checked before clearing, as in the single-train case.
		if (stopped && !train.getOptions().isAvailable()) {
			return this;
		}

		train = train.withoutOptions();

		// check if train did not change
		if (train == trains.get(index)) {
			return this;
		}

		ImmutableList2<TrainTarget> list = trains.replaceAt(index, train);
		return ofList(activeIndex, list);
	}

	/**
	 * Replaces the given train in the current list and makes it the active train.
	 * 
	 * @param train the train to replace, matched by its block
	 * @return the updated sequence or this one if the block is not contained
	 */
	public TrainSequence replaceTrain(TrainTarget train) {
		Preconditions.checkNotNull("blockTrain", train);

		int index = indexOfBlock(train.getTrain());

		if (index < 0) {
			return this;
		}

		// A match with an empty list means the given train is on the active block.
		if (trains.isEmpty()) {
			return new TrainSequence(train, EMPTY_TRAINS);
		}

		ImmutableList2<TrainTarget> list = trains.replaceAt(index, train);
		// Built directly, so the given train becomes active whatever its index.
		return new TrainSequence(train, list);
	}

	/**
	 * Removes the element containing the provided block from the list.
	 * 
	 * @param block the block whose train is removed
	 * @return the updated sequence or this one if the block is not contained
	 */
	public TrainSequence removeTrainOnBlock(Segment block) {
		int index = indexOfBlock(block);

		if (index < 0) {
			return this;
		}

		// Removing the only train leaves FREE, never ZOMBIE.
		if (trains.isEmpty()) {
			return FREE;
		}

		// remove the train from the list
		ImmutableList2<TrainTarget> list = trains.removeAt(index);
		int size = list.size();

		if (size == 0) {
			return FREE;
		}

		if (size == 1) {
			TrainTarget replaced = list.first();
			return new TrainSequence(replaced, EMPTY_TRAINS);
		}

		// Removing the head makes the new head active; any other removal activates the tail.
		TrainTarget replaced = 0 == index ? list.first() : list.last();
		return new TrainSequence(replaced, list);
	}

	@Override
	public int size2() {
		return getCount();
	}

	public TrainTarget getTrain(int index) {
		// With a single train the index is ignored.
		return trains.isEmpty() ? activeTrain : trains.get(index);
	}

	public TrainTarget getNeighbor(GroupSide end) {
		if (trains.isEmpty()) {
			return activeTrain;
		}

		// NEXT maps to the last entry and PREV to the first; any other side gives null.
		switch (end) {
		case NEXT:
			return trains.last();
		case PREV:
			return trains.first();
		default:
			return null;
		}
	}

	/**
	 * References are compared by identity. Every matching train loses its reference, and the
	 * active train keeps its block index.
	 */
	public TrainSequence removeTrainsOf(RollingStock stock) {
		final int size;

		if (trains.isEmpty()) {
			if (this.activeTrain == null || this.activeTrain.getReference() != stock) {
				return this;
			}

			return new TrainSequence(activeTrain.withReference(null), EMPTY_TRAINS);
		} else if ((size = trains.size()) != 0) {
			for (int i = 0; i < size; ++i) {
				TrainTarget current = trains.get(i);
				if (current.getReference() == stock) {
					// Block positions do not change, so the old active index is still valid for
					// the new array.
					int activeIndex = indexOfActiveTrain();
					TrainTarget[] array = new TrainTarget[size];
					array[i] = current.withReference(null);

					for (int index = 0; index < i; ++index) {
						array[index] = trains.get(index);
					}

					// iterate from the next element to the end
					for (int index = i + 1; index < size; ++index) {
						TrainTarget train = trains.get(index);
						if (train.getReference() == stock) {
							train = train.withReference(null);
						}

						array[index] = train;
					}

					return ofVarargs(activeIndex, array);
				}
			}
		}

		return this;
	}

	/**
	 * The new releasing train becomes active: at the head for previous, at the tail otherwise.
	 */
	public TrainSequence addTrainInDirection(Segment segmnt, GroupSide side) {
		if (containsBlock(segmnt)) {
			return this;
		}

		TrainTarget train = TrainTarget.releasing(segmnt, side);

		if (activeTrain == null) {
			return ofActiveTrain(train);
		}

		if (side.isPrevious()) {
			return trains.isEmpty()
					? ofVarargs(0, train, activeTrain)
					: ofList(0, trains.prepend(train));
		} else {
			final int size = trains.size();
			return size == 0
					? ofVarargs(1, activeTrain, train)
					: ofList(size, trains.append(train));
		}
	}

	/**
	 * The new train becomes active. It is prepended when its location is next and appended
	 * otherwise.
	 */
	private TrainSequence addTrain(TrainTarget train) {
		if (activeTrain == null) {
			return ofActiveTrain(train);
		}

		if (train.getLocation().isNext()) {
			if (trains.isEmpty()) {
				return ofVarargs(0, train, activeTrain);
			} else {
				return ofList(0, trains.prepend(train));
			}
		} else {
			final int size = trains.size();

			if (size == 0) {
				return ofVarargs(1, activeTrain, train);
			} else {
				return ofList(size, trains.append(train));
			}
		}
	}

	/**
	 * Segments are compared by identity.
	 */
	public boolean containsBlock(Segment segmnt) {
		if (trains.isEmpty()) {
			return activeTrain != null && activeTrain.getTrain() == segmnt;
		} else {
			for (TrainTarget train : trains) {
				if (train.getTrain() == segmnt) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Without an active train this returns 0 for ZOMBIE and -1 for FREE. ofList and ofVarargs map
	 * these back to the same constant on empty input.
	 */
	public int indexOfActiveTrain() {
		if (activeTrain == null) {
			return this.isZombie() ? 0 : -1;
		}

		return indexOfBlock(activeTrain.getTrain());
	}

	/**
	 * Finds the index of the specified block to set the current train without modifying block values.
	 * 
	 * @param block the block whose train should be made current
	 * @return a train sequence on a block while preserving the original list
	 */
	public TrainSequence setActiveBlock(Segment block) {
		// Only the list case reaches trains.get; with a single train, a different block gives -1.
		if (activeTrain != null && activeTrain.getTrain() == block) {
			return this;
		}

		int index = indexOfBlock(block);

		if (index < 0) {
			return this;
		}

		TrainTarget train = trains.get(index);
		return new TrainSequence(train, trains);
	}

	/**
	 * Gets the block of the active train.
	 * 
	 * @return the referenced segment or {@code null}
	 */
	public Segment getActiveBlock() {
		return activeTrain != null ? activeTrain.getTrain() : null;
	}

	/**
	 * Returns 0 for FREE and ZOMBIE, 1 for a single train, otherwise the list size.
	 */
	public int getCount() {
		if (activeTrain == null) {
			return 0;
		}

		if (trains.isEmpty()) {
			return 1;
		} else {
			return trains.size();
		}
	}

	/**
	 * Gets the train that follows the given train in the block list
	 * in the direction of the given train.
	 * 
	 * @param blockTrain train whose neighbour is evaluated
	 * @return the neighbour or {@code null} if there is no block list
	 * or no such train
	 */
	public TrainTarget getTrainAfter(TrainTarget blockTrain) {
		if (trains.isEmpty()) {
			return null;
		}

		Segment segmnt = blockTrain.getTrain();

		// The search direction follows the given train. Next searches forward and returns the
		// following entry; any other location searches backward and returns the preceding one.
		if (blockTrain.getLocation().isNext()) {
			Iterator<TrainTarget> iter = trains.iterator();

			while (iter.hasNext()) {
				if (iter.next().getTrain() == segmnt) {
					return iter.hasNext()
							? iter.next()
							: null;
				}
			}

		} else {
			ListIterator<TrainTarget> iter = trains.listIterator(trains.size());

			while (iter.hasPrevious()) {
				if (iter.previous().getTrain() == segmnt) {
					if (iter.hasPrevious()) {
						return iter.previous();
					}

					break;
				}

			}
		}

		return null;
	}

	@Override
	public void collectPorts(Collection<? super Segment> col) {
		if (trains.isEmpty()) {
			if (activeTrain != null) {
				Segment segmnt = activeTrain.getTrain();

				// Null segments are skipped.
				if (segmnt != null) {
					col.add(segmnt);
				}
			}
		} else {
			for (TrainTarget blockTrain : trains) {
				Segment segmnt = blockTrain.getTrain();

				if (segmnt != null) {
					col.add(segmnt);
				}
			}
		}
	}

	/**
	 * Gets the index in the block list if specified or zero if it is the active train.
	 * 
	 * @param segmnt a block whose train should be searched
	 * @return the index in the list or an implicit index of 0 for the active
	 * train or -1 if not found
	 */
	public int indexOfBlock(Segment segmnt) {
		if (trains.isEmpty()) {
			return activeTrain != null && activeTrain.getTrain() == segmnt ? 0 : -1;
		} else {
			return indexOfBlockInList(segmnt);
		}
	}

	/**
	 * Searches the block list for the index to the first element matching
	 * the specified block. This method does not include the active train.
	 * 
	 * @param segmnt a block whose train should be searched
	 * @return the index in the list  or -1 if not found
	 */
	private int indexOfBlockInList(Segment segmnt) {
		int index = 0;
		Iterator<TrainTarget> iter = trains.iterator();

		while (iter.hasNext()) {
			if (iter.next().getTrain() == segmnt) {
				return index;
			}

			++index;
		}

		return -1;
	}

	/**
	 * Gets the direction of the current train.
	 * 
	 * @return the direction or {@code NONE} otherwise.
	 */
	public GroupSide getDirection() {
		if (activeTrain != null) {
			return activeTrain.getLocation();
		} else {
			return GroupSide.NONE;
		}
	}

	/**
	 * Gets the active train.
	 * 
	 * @return the active train or {@code null} otherwise
	 */
	public TrainTarget getActiveTrain() {
		return activeTrain;
	}

	/**
	 * The active train is checked first; with a single train the list is empty, so the loop does
	 * nothing.
	 */
	public TrainTarget getTrainOnBlock(Segment segmnt) {
		if (activeTrain == null) {
			return null;
		}

		if (activeTrain.getTrain() == segmnt) {
			return activeTrain;
		}

		for (TrainTarget train : trains) {
			if (train.getTrain() == segmnt) {
				return train;
			}
		}

		return null;
	}

	public boolean hasTrains() {
		return !trains.isEmpty();
	}

	public boolean hasActive() {
		return activeTrain != null;
	}

	@Override
	public int hashCode() {
		// Only the active train is hashed, which agrees with equals requiring equal active trains.
		return activeTrain != null ? activeTrain.hashCode() : 0;
	}

	public boolean hasActiveOnSpecialBlock() {
		return activeTrain != null
				&& LocUtil.usesDigitalProtocol(activeTrain.getTrain());
	}

	/**
	 * Applies the mixed-protocol test to every block; hasActiveOnSpecialBlock applies the
	 * digital-protocol test to the active block only.
	 */
	public boolean hasAnyOnSpecialBlock() {
		if (trains.isEmpty()) {
			return activeTrain != null
					&& LocUtil.hasMixedProtocol(activeTrain.getTrain());

		} else {
			for (TrainTarget train : trains) {
				if (LocUtil.hasMixedProtocol(train.getTrain())) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean hasNoActive() {
		return activeTrain == null;
	}

	public boolean isFree() {
		return this == FREE;
	}

	public boolean isZombie() {
		return this == ZOMBIE;
	}

	/**
	 * A single controlled train is not removable; any sequence with a list is.
	 */
	public boolean isRemovable() {
		return activeTrain != null && (!trains.isEmpty() || !activeTrain.isControlled());
	}

	public boolean hasStoppedActive() {
		return activeTrain != null && activeTrain.isControlled();
	}

	public boolean equals(Object other) {
		if (this == other) return true;

		if (other == null || other.getClass() != TrainSequence.class) return false;

		TrainSequence that = (TrainSequence) other;

		// A null active train never equals another instance, so FREE and ZOMBIE each equal only
		// themselves.
		return (this.activeTrain != null && this.activeTrain.equals(that.activeTrain))
				&& this.trains.contentEquals(that.trains);
	}

	public String toString() {
		int count = getCount();

		return count == 0
				? isZombie() ? "Zombie train" : "Free: No trains"
				: ("#" + count + ", " + "Active=" + activeTrain);
	}

	/**
	 * Compares blocks by identity and position; without lists, only the active blocks are
	 * compared.
	 */
	public boolean sameTrainsAs(TrainSequence other) {
		int size = trains.size();

		if (size != other.trains.size()) {
			return false;
		}

		if (size == 0) {
			return this.getActiveBlock() == other.getActiveBlock();
		}

		for (int i = 0; i < size; ++i) {
			if (trains.get(i).getTrain() != other.trains.get(i).getTrain()) {
				return false;
			}
		}

		return true;
	}
}
