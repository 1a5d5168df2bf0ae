/*
 * Fixed-size slot table of addressed items. Each item sits at the slot given by its number, and a
 * side map finds the slot from the item's address. put and removeAt keep both in step. getById
 * drops a map entry when the slot it points to now holds an item with another address. Access to
 * the slots and the map is synchronized on the cache.
 */
package app.control;

import app.util.MapFactory;

import java.util.Map;

public abstract class IndexedCache<T extends AddressedItem<T>> {

    /**
     * Address to slot index; a linked map, so entries keep their insertion order.
     */
    private final Map<Integer, Integer> indexByAddress;
    private final T[] slots;

    protected IndexedCache(T[] slots) {
        this.slots = slots;
        indexByAddress = MapFactory.newLinkedMap();
    }

    public synchronized T getById(int address) {
        Integer key = address;
        Integer index = indexByAddress.get(key);
        if (index == null) {
            return null;
        }

        AddressedItem<T> item = slots[index];
        if (item == null) {
            return null;
        }

        // Stale entry: the slot now holds another address, so the mapping is dropped and the
        // lookup misses.
        if (item.getAddress() != address) {
            indexByAddress.remove(key);
            return null;
        }
        return (T) item;
    }

    /**
     * Clears the slot only when number is in range, but removes the address mapping in every case.
     */
    public synchronized T removeAt(int number, int address) {
        AddressedItem<T> removed = null;
        if (number >= 0 && number < slots.length) {
            removed = slots[number];
            slots[number] = null;
        }
        indexByAddress.remove(address);
        return (T) removed;
    }

    public T remove(T item) {
        return removeAt(item.getNumber(), item.getAddress());
    }


    /**
     * Lists each occupied slot. For items whose number matches the slot, it also shows the address
     * and whether the map points back to it, for example "3 : 12 mapped" for address 12 at slot 3.
     */
    public final synchronized String dump(String s) {
        StringBuilder builder = new StringBuilder();
        builder.append("\n").append(s).append('s');
        for (int i = 0; i < slots.length; i++) {
            AddressedItem<T> item = slots[i];
            if (item != null) {
                int address = item.getAddress();
                builder.append("\n").append(i);
                if (item.getNumber() == i) {
                    String state;
                    builder.append(" : ").append(address);
                    Integer index = indexByAddress.get(address);
                    if (index == null) {
                        state = " not mapped";
                    } else if (index == i) {
                        state = " mapped";
                    } else {
                        builder.append(" incorrectly mapped to ").append(s).append(' ').append(index);
                        continue;
                    }
                    builder.append(state);
                }
            }
        }
        return builder.toString();
    }

    public synchronized T getAt(int index) {
        return index >= 0 && index < slots.length ? slots[index] : null;
    }

    /**
     * An item whose number falls outside the table is not stored: its address mapping is removed
     * and null is returned.
     */
    public synchronized T put(T item) {

        int number = item.getNumber();
        Integer address = item.getAddress();
        if (number < 0 || number >= slots.length) {
            indexByAddress.remove(address);
            return null;
        }
        slots[number] = item;
        indexByAddress.put(address, number);
        return item;
    }
}
