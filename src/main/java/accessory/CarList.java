package accessory;

import app.railway.control.GroupSide;
import app.railway.control.PortSource;
import app.railway.control.RollingStock;
import app.railway.control.TrackBlock;
import app.util.ImmutableList2;
import java.util.Collection;
import java.util.Iterator;

/**
 * Immutable list of carriages.
 */
public final class CarList implements Iterable<TrackBlock>, PortSource<TrackBlock> {

    /**
     * The empty car lists for each direction.
     */
    public final static CarList emptyNext, emptyPrev;
    static {
	// Both direction singletons share one empty item list. Most empty results below return these
	// instances.
	final ImmutableList2<CarPosition> items = ImmutableList2.empty();
	emptyNext = new CarList(items,GroupSide.NEXT);
	emptyPrev = new CarList(items,GroupSide.PREV);
    }

    /**
     * Finds car list matching the direction, returning one of the singletons.
     * 
     * @param direction
     *            the locomotive/train direction
     * @return the existing empty car list
     */
    public final static CarList emptyFor(GroupSide direction) {
        // Any direction that is not previous maps to the NEXT singleton.
        return direction.isPrevious() ? emptyPrev : emptyNext;
    }

    /**
     * Constructs a car list from items and a direction
     * @param direction
     *            the direction the cars are arranged
     * @param source
     *            the array source of car positions
     * @return the car list
     */
    public final static CarList of(GroupSide direction,CarPosition... source) {
        // A null or zero-length source yields the shared empty list for that direction.
        return source != null && source.length != 0 ? new CarList(ImmutableList2.of(source),direction) : emptyFor(direction);
    }

    /**
     * Constructs a car list from car positions
     * @param direction
     *            the direction the cars are arranged
     * @param source
     *            the source collection with of car positions
     * @return the car list
     */
    public final static CarList fromCollection(Collection<CarPosition> source,GroupSide direction) {
        return source != null && source.size() != 0 ? new CarList(ImmutableList2.copyOf(source),direction) : emptyFor(direction);
    }
    /**
     * holds elements
     */
    private final ImmutableList2<CarPosition> items;

    /**
     * holds orientation
     */
    private final GroupSide direction;

    /**
     * Initializes a new instance of the list with specific items and direction.
     * 
     * @param items
     *            the items
     * @param direction
     *            the direction
     */
    private CarList(ImmutableList2<CarPosition> items, GroupSide direction) {
	super();

	this.items = items;
	this.direction = direction;
    }

    /**
     * Gets size of this collection.
     * <p>
     * 
     * Note: returns 0 if there are no elements
     * </p>
     * 
     * @return the 0 for empty collections, otherwise, number of items.
     */
    @Override
    public final int size2() {
	// Same value as size().
	return items.size();
    }

    /**
     * Finds first index of the type.
     * 
     * @param model the vehicle model
     * @return the index
     */
    public int indexOfType(RollingStock model) {
	int c = 0;
	for (CarPosition item : items) {
	    // Models are compared by identity, not equals.
	    if (item.getFeedback() == model)
		return c;
	    c++;
	}
	return -1;
    }

    /**
     * Removes item at varied index.
     * 
     * @param index
     *            the index
     * @return the car list
     */
    public CarList removeAt(int index) {
	return new CarList(items.removeAt(index), this.direction);
    }

    /**
     * Insert car at varied index.
     * 
     * @param index
     *            the index
     * @return the car list
     */
    public CarList insertAt(int index, CarPosition newItem) {
	return new CarList(items.insert(index, newItem), this.direction);
    }

    /**
     * Prepends car on top of the list.
     * 
     * @return the car list
     */
    public CarList prepend(CarPosition newItem) {
	return new CarList(items.prepend(newItem), this.direction);
    }

    /**
     * Gets the collection elements count.
     * 
     * @return the 0 for empty collections, otherwise, number of elements.
     * 
     */
    public int size() {
	return items.size();
    }

    /**
     * Sets object at the index.
     * 
     * @param index
     *            the zero based list index.
     * @param item
     *            the item.
     * @return the list.
     */
    public CarList setAt(int index, CarPosition item) {
	// An equal item returns this unchanged, so callers can detect a no-op update by identity.
	CarPosition current = get(index);
	// compare existing items. If they are the same produce identical item.
	if (current.equals(item))
	    return this;
	else
	    return new CarList(items.replaceAt(index, item), direction);
    }

    /**
     * Removes the first car of the given type.
     * 
     * @return the car list
     */
    public CarList removeType(RollingStock model) {
	// A match in a one-item list gives the shared empty singleton instead of a new list.
	int index = indexOfType(model);
	if (index < 0)
	    return this;
	else if (items.size() == 1)
	    return emptyFor(direction);
	else
	    return new CarList(items.removeAt(index), direction);
    }

    /**
     * Sets the direction of the list. Does not affect elements. Works for empty lists only.
     * 
     * @param direction
     *            the direction
     * @return the car list
     */
    public CarList withDirection(GroupSide direction) {
	// Only an empty list changes direction. A non-empty list is returned unchanged, whatever
	// direction is asked.
	if (this.direction != direction)
	    if (items.isEmpty())
		return new CarList(items, direction);
	// nothing was changed.
	return this;
    }

    /**
     * The iterator for the source items adding discovered non-reserved elements to the port collection.
     *
     * @param elements
     *            the collection for elements
     */
    @Override
    public void collectPorts(Collection<? super TrackBlock> elements) {
	// Reserved positions are skipped; only cars of the other positions are added.
	for (CarPosition i : items)
	    if (!i.isReserved()) {
		elements.add(i.getCar());
	    }

    }

    /**
     * Gets the direction.
     * 
     * @return the direction.
     */
    public GroupSide getDirection() {
	return direction;
    }

    /**
     * Finds item based on some carriage.
     * <p>
     * Searches carriage by carriage looking for a car list which has the same carriage and then returns the item.
     * </p>
     * 
     * @param carriage
     *            the carriage
     * @return the position carriage pair.
     */
    public CarPosition findItem(TrackBlock carriage) {

	for (CarPosition item : items) {
	    // Cars are matched by identity; the method returns null when none matches.
	    if (item.getCar() == carriage) {
		return item;
	    }
	}
	return null;
    }

    /**
     * Gets the first visible position carriage pair from the list.
     * <p>
     * The method browses the list from its head and returns the first visible positioned carriage. If nothing was found returns <code>null</code>.
     * </p>
     * 
     * @return the first item
     */
    public CarPosition firstVisible() {
	// Returns null both for an empty list and for a list of reserved positions only.
	if (!items.isEmpty())
	    for (CarPosition i : items) {
		if (!i.isReserved())
		    return i;
	    }
	return null;
    }

    /**
     * Test: the list contains car item.
     * <p>
     * Does the test on the leading reserved positions only. The search stops at the first non-reserved position.
     * </p>
     * 
     * @param car
     *            the car
     * @return true if the car is found on the leading reserved positions.
     */
    public boolean containsVisible(TrackBlock car) {
	// For [reserved a, reserved b, free c], a and b are found; c is never reported.
	for (CarPosition i : items) {
	    // positions after the first non-reserved one are not checked
	    if (!i.isReserved())
		return false;
	    if (i.getCar() == car)
		return true;
	}
	return false;
    }

    /**
     * Finds first index of car in the list.
     * <p>
     * The car index is zero based.
     * </p>
     * 
     * @param car
     *            the car to search for.
     * @return the index or -1 if not found.
     */
    public int indexOfCar(TrackBlock car) {
	int c = 0;
	for (CarPosition i : items) {
	    if (i.getCar() == car)
		return c;
	    c++;
	}
	return -1;
    }

    /**
     * Gets the car items.
     * <p>
     * Returns the collection of car positions. Can be used for navigation purposes. Use property <i>direction</i> to retrieve the ordinal direction.
     * </p>
     * 
     * @return the car items.
     */
    public ImmutableList2<CarPosition> getItems() {
	return items;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	if (getClass() != obj.getClass())
	    return false;
	CarList other = (CarList) obj;
	// Direction takes part in equality, so equal cars in opposite directions are different lists.
	return this.direction == other.direction && this.items.contentEquals(other.items);
    }

    /**
     * Finds last index of car in the list.
     * <p>
     * The car index is zero based.
     * </p>
     * 
     * @param car
     *            the carriage to search for.
     * @return the index or -1 if not found.
     */
    public int lastIndexOfCar(TrackBlock car) {
	// Scans from the end, matching cars by identity.
	for (int i = items.size() - 1; i >= 0; i--) {
	    CarPosition item = items.get(i);
	    if (item.getCar() == car)
		return i;
	}
	return -1;
    }

    /**
     * Clears the list without affecting its direction.
     * 
     * @return the car list
     */
    public CarList clear() {
	// Returns the direction's singleton, so clearing keeps the direction and creates no list.
	return emptyFor(direction);
    }

    /**
     * Removes the last position of the car from the bottom of the list.
     * <p>
     * Searches from the bottom of the list up to the first reserved position and removes the last position of the car found there.
     * </p>
     * 
     * @param car
     *            the car
     * @return the car list
     */
    public CarList removeVisibleFrom(TrackBlock car) {
	// Only the trailing run of non-reserved positions is searched. For [reserved x, free x], x is
	// removed at index 1, but [free x, reserved y] is returned unchanged.
	for (int i = items.size() - 1; i >= 0; i--) {
	    CarPosition item = items.get(i);
	    // stop at the first reserved position
	    if (item.isReserved())
		break;
	    if (item.getCar() == car)
		return new CarList(items.removeAt(i), direction);
	}
	return this;
    }

    /**
     * Gets car position by index.
     * <p>
     * Retrieves an array element regardless reservation.
     * </p>
     * 
     * @param index
     *            the index
     * @return the car position
     */
    public CarPosition get(int index) {
	return this.items.get(index);
    }

    /**
     * Gets the first car position.
     * <p>
     * Returns the first car in <code>this</code> collection if the collection is not empty.
     * </p>
     * 
     * @return car position or null if the list is empty.
     */
    public CarPosition getFirst() {
	// An empty list gives null rather than throwing.
	return items.isEmpty() ? null : this.items.first();
    }

    /**
     * Returns the last car position.
     * 
     * @return the last element or null if the list is empty.
     */
    public CarPosition getLast() {
	return items.isEmpty() ? null : this.items.last();
    }

    /**
     * Removes all elements based on carriage.
     * <p>
     * Removes all car objects that are the carriage.
     * </p>
     * 
     * @param car
     *            the carriage
     * @return the car list
     */
    public CarList removeCar(TrackBlock car) {
	int index = indexOfCar(car);
	if (index < 0)
	    return this;
	int size = items.size();
	int count = 1;
	// count already includes the first match at index; this loop adds the later ones.
	for (int i = index + 1; i < size; i++)
	    if (items.get(i).getCar() == car)
		count++;
	// Every position holds this car, so the shared empty singleton is returned.
	if (count == size) {
	    // remove empty
	    return emptyFor(direction);
	} else {
	    if (count == 1) {
		// remove first
		return new CarList(items.removeAt(index), direction);
	    } else {
		// construct new array
		CarPosition[] result = new CarPosition[size - count];
		// Positions before the first match are copied unchanged.
		for (int i = 0; i < index; i++)
		    result[i] = items.get(i);
		for (int i = index + 1; i < size; i++) {
		    CarPosition cp = items.get(i);
		    if (cp.getCar() != car) {
			// copy non-car item
			result[index] = cp;
			index++;
		    }
		}
		return of(direction, result);
	    }
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
	// Uses items only, so lists that differ just by direction share a hash code. This stays
	// consistent with equals.
	return this.items.hashCode();
    }

    /**
     * Removes the car from the top of the list. Does nothing if the car was not found among the leading reserved positions.
     * 
     * @param car
     *            the car.
     * @return the car list
     */
    public CarList removeHeadCar(TrackBlock car) {
	int index = 0;
	for (CarPosition item : items) {
	    // For [reserved a, free b], removing b leaves the list unchanged.
	    if (!item.isReserved())
		break; // out of leading reserved items
	    else {
		if (item.getCar() == car) {
		    // remove matching and break
		    return new CarList(items.removeAt(index), direction);
		}
		index++;
	    }
	}
	return this;
    }

    /**
     * Determines if the CarList is empty.
     * 
     * @return true if it is empty.
     */
    public boolean isEmpty() {
	return items.isEmpty();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<TrackBlock> iterator() {
	// Iteration yields the cars of all positions, reserved ones included, unlike collectPorts.
	return new CarIterator(this, items);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
	return "Cars: " + items;
    }
}
