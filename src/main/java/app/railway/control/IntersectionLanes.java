/*
 * Wraps an immutable list of intersection lanes that can be iterated, searched for a matching lane
 * and reported as ports. The without method returns a narrowed copy and reuses this instance or
 * EMPTY where it can, so callers must use the returned value.
 */
package app.railway.control;

import app.util.ImmutableList2;

import java.util.Collection;
import java.util.Iterator;

public final class IntersectionLanes
    implements Iterable<Intersection>, PortSource<Target> {
  public static IntersectionLanes EMPTY = emptyLanes();
  private final ImmutableList2<Intersection> lanes;

  private IntersectionLanes(final ImmutableList2<Intersection> set) {
    this.lanes = set;
  }

  /**
   * Wraps the given lanes as a new list; an empty call does not return EMPTY.
   */
  public static IntersectionLanes of(final Intersection... lanes) {
    return new IntersectionLanes(ImmutableList2.of(lanes));
  }

  private static IntersectionLanes emptyLanes() {
    final ImmutableList2<Intersection> empty = ImmutableList2.empty();
    return new IntersectionLanes(empty);
  }

  /**
   * Null or empty input gives the shared EMPTY instance.
   */
  public static IntersectionLanes fromCollection(final Collection<Intersection> data) {
    if (data == null || data.isEmpty()) {
      return EMPTY;
    }
    return new IntersectionLanes(ImmutableList2.copyOf(data));
  }

  /**
   * First counts the lanes whose target matches by identity, so it can return this when there is
   * none, EMPTY when all match, or fill an array of exactly the remaining size. Example: 3 lanes
   * with 1 match give an array of 2.
   */
  public IntersectionLanes without(final Target signal) {
    int n = 0;
    for (final Intersection lane : lanes) {
      if (lane.getLane() == signal) {
        n++;
      }
    }
    if (n == 0) {
      return this;
    }
    final int remain = (lanes.size() - n);
    if (remain == 0) {
      return EMPTY;
    }
    int index = 0;
    final Intersection[] data = new Intersection[remain];
    for (final Intersection lane : lanes) {
      if (lane.getLane() != signal) {
        data[index++] = lane;
      }
    }
    return new IntersectionLanes(ImmutableList2.of(data));
  }

  /**
   * True as soon as any lane matches the track and approach side.
   */
  public boolean hasLaneFor(final Target forTrack, final GroupSide approachFrom) {
    for (final Intersection lane : lanes) {
      if (lane.matches(forTrack, approachFrom)) {
        return true;
      }
    }
    return false;
  }

  public ImmutableList2<Intersection> getLanes() {
    return lanes;
  }

  @Override
  public void collectPorts(final Collection<? super Target> set) {
    for (final Intersection lane : lanes) {
      set.add(lane.getLane());
    }
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final IntersectionLanes other = (IntersectionLanes) obj;
    return lanes.contentEquals(other.lanes);
  }

  /**
   * Built from the list's own hash, while equals compares contents with contentEquals.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + lanes.hashCode();
    return result;
  }

  public boolean isEmpty() {
    return lanes.isEmpty();
  }

  @Override
  public Iterator<Intersection> iterator() {
    return lanes.iterator();
  }

  public int size() {
    return lanes.size();
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("Intersection lanes:");
    for (final Intersection lane : lanes) {
      sb.append("\nLane name=");
      sb.append(lane.getLane().getName());
    }
    return sb.toString();
  }

  @Override
  public int size2() {
    return lanes.size();
  }
}
