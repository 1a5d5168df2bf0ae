/*
 * Immutable ordered train made of WagonInfo elements, mainly locomotives (LocomotiveItem) and
 * wagons (WagonRef). The private constructor derives everything in one pass: it indexes elements
 * by session, picks the lead, splits off trailing locomotives and wagons, and records where each
 * kind first and last occurs. The with and without methods never change this object; they build a
 * modified element list and run it through the constructor again. Length, sensor and facing
 * queries walk the elements in order.
 */
package accessory;

import app.railway.control.DirectedElement;
import app.railway.control.Direction;
import app.railway.control.FeedbackOffsets;
import app.railway.control.FeedbackType;
import app.railway.control.Locomotive2;
import app.railway.control.PortSource;
import app.railway.control.PositionOffset;
import app.railway.control.Session;
import app.railway.control.Side;
import app.railway.control.Wagon;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.util.KeyIndex;

import java.util.Collection;
import java.util.Iterator;

public final class TrainConsist implements Iterable<WagonInfo>, PortSource<Locomotive2> {
    /**
     * Sensor kinds that getSensors merges for trains of two or more elements; this order is also
     * the order of the result.
     */
    private static final FeedbackType[] SENSOR_TYPES = new FeedbackType[]{
            FeedbackType.OCCUPANCY,
            FeedbackType.REED,
            FeedbackType.LIGHT_BARRIER
    };

    /**
     * Shared instance with no elements, no lead and all indices at -1, returned by the factories
     * for null or empty input.
     */
    public static final TrainConsist EMPTY = createEmpty();

    private final ImmutableList2<WagonInfo> elements;
    /**
     * Maps a session to its position in elements; built from the list through a MessageConverter
     * bound to this consist.
     */
    private final KeyIndex<Session, WagonInfo> index;
    private final LocomotiveItem lead;
    private final ImmutableList2<LocomotiveItem> trailingLocomotives;
    /**
     * These four indices are positions in elements, or -1 when the consist holds no element of
     * that kind.
     */
    private final int firstLocomotiveIndex;
    private final int lastLocomotiveIndex;
    private final int firstWagonIndex;
    private final int lastWagonIndex;
    private final ImmutableList2<WagonRef> wagons;

    /**
     * Example: elements L1, W1, L2, W2 with preferredLead L2 give lead L2, trailing locomotives
     * [L1], locomotive indices 0 and 2, and wagon indices 1 and 3. preferredLead is matched by
     * identity, so a lead absent from the list is ignored and the first locomotive leads instead.
     */
    private TrainConsist(ImmutableList2<WagonInfo> elements, LocomotiveItem preferredLead) {
        this.elements = elements;
        this.index = KeyIndex.build(elements, new MessageConverter(this));

        DequeList<LocomotiveItem> trailingLocos = DequeList.empty();
        DequeList<WagonRef> sortedWagons = DequeList.empty();

        int firstWagonIdx = -1;
        int lastWagonIdx = -1;
        int firstLocoIdx = -1;
        int lastLocoIdx = -1;
        int i = 0;
        LocomotiveItem preferredLoco = null;

        // Split the elements into locomotives and wagons, remembering where each kind starts and ends
        for (WagonInfo element : elements) {
            // Elements that are neither LocomotiveItem nor WagonRef stay in elements but affect no
            // index or sub-list.
            if (element instanceof LocomotiveItem) {
                if (element == preferredLead) {
                    preferredLoco = preferredLead;
                } else {
                    trailingLocos.add((LocomotiveItem) element);
                }
                if (firstLocoIdx < 0) {
                    firstLocoIdx = i;
                }
                lastLocoIdx = i;
            } else if (element instanceof WagonRef) {
                if (firstWagonIdx < 0) {
                    firstWagonIdx = i;
                }
                sortedWagons.add((WagonRef) element);
                lastWagonIdx = i;
            }
            i++;
        }

        // Without a preferred lead present, the first locomotive leads
        lead = !trailingLocos.isEmpty() && preferredLoco == null
                ? trailingLocos.removeFirst()
                : preferredLoco;
        this.trailingLocomotives = ImmutableList2.copyOf(trailingLocos);

        firstLocomotiveIndex = firstLocoIdx;
        lastLocomotiveIndex = lastLocoIdx;

        firstWagonIndex = firstWagonIdx;
        lastWagonIndex = lastWagonIdx;
        wagons = ImmutableList2.copyOf(sortedWagons);
    }

    /**
     * A null element yields EMPTY rather than a one-element list holding null.
     */
    public static TrainConsist ofElement(WagonInfo element) {
        if (element == null) {
            return EMPTY;
        }
        ImmutableList2<WagonInfo> elements = ImmutableList2.of(element);
        return new TrainConsist(elements, null);
    }

    public static TrainConsist ofVehicle(Session session) {
        if (session == null) {
            return TrainConsist.EMPTY;
        }
        VehicleRef model = null;
        // Views other than LOCOMOTIVE and WAGON leave model null, which ofElement turns into
        // EMPTY.
        switch (session.getView()) {
            case LOCOMOTIVE:
                model = LocomotiveItem.create((Locomotive2) session);
                break;
            case WAGON:
                model = WagonRef.create((Wagon) session);
                break;
        }
        return ofElement(model);
    }

    public static TrainConsist ofCollection(Collection<? extends WagonInfo> elements, LocomotiveItem preferredLead) {
        if (elements == null || elements.isEmpty()) {
            return EMPTY;
        }
        return new TrainConsist(ImmutableList2.copyOf(elements), preferredLead);
    }

    // Offset of the first sensor of each type, counted from the front, or from the rear when reversed
    private float[] collectOffsets(boolean reversed, FeedbackType[] types) {
        // Every slot starts as NaN, meaning not yet found; a slot stays NaN if no element carries
        // that sensor type.
        int count = types.length;
        float[] offsets = new float[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = Float.NaN;
        }
        float offset = 0f;
        Iterator<WagonInfo> iter;
        if (reversed) {
            iter = elements.newIterator();
        } else {
            iter = elements.iterator();
        }
        // idx counts the types found, and once it reaches the number of types the walk stops
        // early. offset is the summed length of the elements already passed, so with lengths 10
        // and 12 ahead and a sensor 3 into the third element, the recorded offset is 25.
        int idx = 0;
        while (iter.hasNext()) {
            WagonInfo item = iter.next();
            FeedbackOffsets sensors = item.getFeedbackOffsets();
            if (!sensors.isEmpty()) {
                for (int j = 0; j < count; j++) {
                    if (Float.isNaN(offsets[j])) {
                        PositionOffset kc = sensors.findByType(types[j]);
                        if (kc != null) {
                            Direction direction = item.getDirection();
                            // On the reversed walk each element's direction is flipped before the
                            // sensor is asked for its position.
                            if (reversed) {
                                direction = direction.reverse();
                            }
                            offsets[j] = offset + kc.getFor(direction);
                            idx++;
                        }
                    }
                }
                if (idx >= count) {
                    break;
                }
            }
            offset += item.getLength();
        }
        return offsets;
    }

    private static TrainConsist createEmpty() {
        ImmutableList2<WagonInfo> elements = ImmutableList2.empty();
        return new TrainConsist(elements, null);
    }

    /**
     * Returns the smallest positive value of getSpeedFor over all elements, or 0 when none is
     * positive; for example, values 0, 40 and 25 give 25.
     */
    public float distanceTo(Direction direction) {
        float result = 0f;
        for (WagonInfo element : elements) {
            float value = element.getSpeedFor(direction);
            if (value > 0f && (result == 0f || value < result)) {
                result = value;
            }
        }
        return result;
    }

    @Override
    public int size2() {
        // Counts locomotives only: the lead plus the trailing ones, the same figure as
        // getLocomotiveCount.
        return (lead != null ? 1 : 0) + trailingLocomotives.size();
    }

    public boolean allSatisfy(DirectedElement checker) {
        for (WagonInfo item : elements) {
            if (!item.getFilter().matches(checker)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when every element has a sensor of this type; an empty consist has none.
     */
    public boolean hasSensor(FeedbackType type) {
        if (elements.isEmpty()) {
            return false;
        }
        for (WagonInfo item : elements) {
            if (item.getFeedbackOffsets().findByType(type) == null) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(Session session) {
        return index.indexOf(session);
    }

    /**
     * A single element reports its own side, flipped when it is front or rear and runs backward.
     * Otherwise the front counts if the first element has the side on both ends, or on its leading
     * end given its direction. The rear counts likewise from the last element, and the two flags
     * combine into BOTH, FRONT, REAR or NONE.
     */
    public Side getFacing() {
        if (elements.isEmpty()) {
            return Side.NONE;
        }
        WagonInfo first = elements.first();
        WagonInfo last = elements.last();
        Side firstSide = first.getPosition();
        if (last == first) {
            if (firstSide.isFrontOrRear() && first.getDirection().isBackward()) {
                return firstSide.opposite();
            }
            return firstSide;
        }
        boolean starts = firstSide.isBoth()
                || (first.getDirection().isBackward()
                    ? firstSide.isRear()
                    : firstSide.isFront());

        Side lastSide = last.getPosition();
        boolean ends = lastSide.isBoth()
                || (last.getDirection().isBackward()
                    ? lastSide.isFront()
                    : lastSide.isRear());

        if (starts) {
            if (ends) {
                return Side.BOTH;
            }
            return Side.FRONT;
        }
        if (ends) {
            return Side.REAR;
        }
        return Side.NONE;
    }

    /**
     * A negative index means the session is absent and gives null; otherwise the element at that
     * index is returned as a LocomotiveItem.
     */
    public LocomotiveItem findLocomotive(Locomotive2 loco) {
        int idx = indexOf(loco);
        return idx < 0 ? null : (LocomotiveItem) elements.get(idx);
    }

    public WagonRef findWagon(Wagon wagon) {
        int idx = indexOf(wagon);
        return idx < 0 ? null : (WagonRef) elements.get(idx);
    }

    @Override
    public void collectPorts(Collection<? super Locomotive2> out) {
        if (lead != null) {
            out.add(lead.getEngine());
        }
        for (LocomotiveItem item : trailingLocomotives) {
            out.add(item.getEngine());
        }
    }

    /**
     * Zero elements give EMPTY; one element gives its own sensors, normalized unless it runs
     * forward. For longer trains each SENSOR_TYPES entry is searched from both ends, and a type is
     * kept only if both walks find it, pairing its forward and reverse offsets.
     */
    public FeedbackOffsets getSensors() {
        int count = elements.size();
        if (count == 0) {
            return FeedbackOffsets.EMPTY;
        }
        if (count == 1) {
            WagonInfo item = elements.first();
            FeedbackOffsets sensors = item.getFeedbackOffsets();
            return item.getDirection().isForward() ? sensors : sensors.normalized();
        }
        FeedbackType[] types = SENSOR_TYPES;
        count = types.length;
        float[] forwardOffsets = collectOffsets(false, types);
        float[] reversedOffsets = collectOffsets(true, types);
        ImmutableList2<PositionOffset> sensors = ImmutableList2.empty();
        for (int i = 0; i < count; i++) {
            float forward = forwardOffsets[i];
            float reverse = reversedOffsets[i];
            if (!Float.isNaN(forward) && !Float.isNaN(reverse)) {
                sensors = sensors.plus(PositionOffset.of(types[i], forward, reverse));
            }
        }
        return FeedbackOffsets.of(sensors);
    }

    /**
     * Adding a wagon that is already present returns this unchanged; a new wagon goes to the end
     * and the lead is kept.
     */
    public TrainConsist withWagon(Wagon wagon) {
        if (indexOf(wagon) >= 0) {
            return this;
        }
        WagonRef ref = WagonRef.create(wagon);
        return new TrainConsist(elements.append(ref), lead);
    }

    public TrainConsist withLocomotive(Locomotive2 session) {
        if (indexOf(session) >= 0) {
            return this;
        }
        LocomotiveItem item;
        // With no lead, the new locomotive is put in front and becomes the lead.
        if (lead == null) {
            item = LocomotiveItem.create(session);
            return new TrainConsist(elements.prepend(item), item);
        }
        // Further locomotives are placed behind the last one, oriented relative to the lead
        Direction direction = lead.getAdjustedDirection().combine(session.getStatus());
        item = LocomotiveItem.createWithDirection(session, direction);
        // Inserted right after the current last locomotive, so it joins the trailing locomotives
        // behind the existing ones.
        return new TrainConsist(elements.insert(lastLocomotiveIndex + 1, item), lead);
    }

    public TrainConsist withoutWagon(Wagon wagon) {
        int idx = indexOf(wagon);
        TrainConsist current = this;
        // Removes every occurrence, rebuilding after each removal so indexOf searches the new
        // list; an absent wagon returns this.
        while (idx >= 0) {
            current = new TrainConsist(current.elements.removeAt(idx), lead);
            idx = current.indexOf(wagon);
        }
        return current;
    }

    public TrainConsist withoutLocomotive(Locomotive2 session) {
        int idx = indexOf(session);
        TrainConsist current = this;
        // When the removed locomotive was the lead, the constructor no longer finds it, and the
        // first remaining locomotive becomes the lead.
        while (idx >= 0) {
            current = new TrainConsist(current.elements.removeAt(idx), lead);
            idx = current.indexOf(session);
        }
        return current;
    }

    /** The first locomotive's ref, or null without locomotives. */
    public VehicleRef<?> getFacingRef() {
        return refAt(firstLocomotiveIndex);
    }

    /** The last wagon's ref, or null without wagons. */
    public VehicleRef<?> getTrailingRef() {
        return refAt(lastWagonIndex);
    }

    /** The first wagon's ref, or null without wagons. */
    public VehicleRef<?> getSensorRef() {
        return refAt(firstWagonIndex);
    }

    /**
     * Casts the element at i to VehicleRef; a negative index, as stored for an absent kind, gives
     * null.
     */
    private VehicleRef<?> refAt(int i) {
        return i < 0 ? null : (VehicleRef<?>) elements.get(i);
    }

    public ImmutableList2<WagonInfo> getElements() {
        return elements;
    }

    public void addElementsTo(Collection<WagonInfo> out) {
        out.addAll(elements);
    }

    /**
     * Non-positive lengths are skipped, so elements with zero or negative length add nothing.
     */
    public float getTotalLength() {
        float result = 0f;
        for (WagonInfo item : elements) {
            float len = item.getLength();
            if (len > 0f) {
                result += len;
            }
        }
        return result;
    }

    public void addReversedTo(Collection<WagonInfo> out) {
        // Walks from back to front and adds each element's reversed form, so out receives the
        // train in the opposite order.
        for (int i = elements.size() - 1; i >= 0; i--) {
            out.add(elements.get(i).reversed());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        TrainConsist other = (TrainConsist) obj;
        return elements.contentEquals(other.elements)
                && lead == other.lead;
    }

    public int getLocomotiveCount() {
        if (lead == null) {
            return 0;
        }
        return trailingLocomotives.size() + 1;
    }

    public PortSource<Locomotive2> asEngineSeries() {
        return this;
    }

    public Locomotive2 getLeadLocomotive() {
        return lead == null ? null : lead.getEngine();
    }

    @Override
    public int hashCode() {
        return 31 + elements.hashCode();
    }

    public LocomotiveItem getLead() {
        return lead;
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    @Override
    public Iterator<WagonInfo> iterator() {
        return elements.iterator();
    }

    public ImmutableList2<LocomotiveItem> getTrailingLocomotives() {
        return trailingLocomotives;
    }

    // Sum of the positive lengths, negated when any element has no positive length
    public float getSignedLength() {
        // For example, lengths 10, 0 and 12 give -22: the total of the positive lengths, with the
        // sign showing that some element lacked a positive length.
        float result = 0f;
        boolean negative = false;
        for (WagonInfo item : elements) {
            float len = item.getLength();
            if (len > 0f) {
                result += len;
            } else {
                negative = true;
            }
        }
        return negative ? -result : result;
    }

    public int getWagonCount() {
        return wagons.size();
    }

    public ImmutableList2<WagonRef> getWagons() {
        return wagons;
    }

    public PortSource<Wagon> wagonView() {
        return new LaneItemSource(this);
    }

    public boolean hasLead() {
        return lead != null;
    }

    public boolean isOnlyLocomotives() {
        // False when any element is a wagon or of another kind, because then the list is longer
        // than the lead plus the trailing locomotives.
        return lead != null && elements.size() == trailingLocomotives.size() + 1;
    }

    /**
     * Element order is reversed and each element is replaced by its reversed copy; the copy made
     * from the current lead becomes the new lead.
     */
    public TrainConsist reversed() {
        int count = elements.size();
        if (count == 0) {
            return this;
        }
        WagonInfo[] turned = new WagonInfo[count];
        LocomotiveItem leadCopy = null;
        for (int i = 0; i < count; i++) {
            WagonInfo current = elements.get(count - 1 - i);
            WagonInfo copy = current.reversed();
            if (current == lead) {
                leadCopy = (LocomotiveItem) copy;
            }
            turned[i] = copy;
        }
        ImmutableList2<WagonInfo> elements = ImmutableList2.of(turned);
        return new TrainConsist(elements, leadCopy);
    }

    public int size() {
        return elements.size();
    }

    @Override
    public String toString() {
        return "Train: " + elements;
    }

}
