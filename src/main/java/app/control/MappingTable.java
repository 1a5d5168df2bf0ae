/*
 * Synchronized two-way index of slots, by integer id and by value, with a snapshot list built on
 * demand. Each mutator updates both maps and drops the snapshot, which getEntries rebuilds from
 * the id map on its next call.
 */
package app.control;

import app.util.ImmutableList2;
import app.util.MapFactory;

import java.util.Map;

public final class MappingTable<T> implements ItemCache<T> {

  private final Map<Integer, Slot<T>> byId;
  private final Map<T, Slot<T>> byKey;
  private ImmutableList2<Slot<T>> cache;

  private MappingTable(int size) {
    byId = MapFactory.newLinkedMap(size);
    byKey = MapFactory.newHashMap(size);
    cache = ImmutableList2.empty();
  }

  public static <V> MappingTable<V> create(int size) {
    return new MappingTable<>(size);
  }

  @Override
  public synchronized Slot<T> put(Slot<T> member, T type) {
    // The new slot keeps the old id, state and handler but takes the new value. The old slot is
    // removed from both maps first, so its old value no longer resolves.
    Slot<T> entry = Slot.of(member.getId(), type, member.getState(), member.getHandler());
    remove(member);
    add(entry);
    return entry;
  }

  @Override
  public synchronized Slot<T> find(Integer address) {
    return byId.get(address);
  }

  @Override
  public synchronized ImmutableList2<Slot<T>> getEntries() {
    // Null means a change happened since the last snapshot. clear sets an empty list instead, so
    // no copy is needed after it.
    if (cache == null)
      cache = ImmutableList2.copyOf(byId.values());
    return cache;
  }

  @Override
  public synchronized void add(Slot<T> slot) {
    byId.put(slot.getId(), slot);
    byKey.put(slot.getValue(), slot);
    cache = null;
  }

  public synchronized void remove(Slot<T> slot) {
    byId.remove(slot.getId());
    byKey.remove(slot.getValue());
    cache = null;
  }

  @Override
  public synchronized void clear() {
    byId.clear();
    byKey.clear();
    cache = ImmutableList2.empty();
  }

  @Override
  public synchronized Slot<T> get(T type) {
    return byKey.get(type);
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append("Mappings:");
    for (Slot<T> m : getEntries()) {
      buf.append('\n');
      buf.append(m.getId());
      buf.append(" : ");
      buf.append(m.getValue());
    }
    return buf.toString();
  }

}
