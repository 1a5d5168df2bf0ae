/*
 * Per-client integer counters kept in a lazily created map, keyed by the client object's equals
 * and hashCode; both public methods lock the table.
 */
package net.ixsavo.messaging;

import app.util.MapFactory;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * The IndexTable class keeps index counters for connected devices.
 *
 */
public final class IndexTable {
    private Map<Object, AtomicInteger> indexes;
    private static Logger logger = Logger.getLogger(IndexTable.class.getName());

    private void ensureMap() {
        if (indexes == null) {
            indexes = MapFactory.newHashMap();
        }
    }
    
    /**
     * Returns the live counter, creating one at zero on first use; after setIndex(k, 5),
     * getIndex(k) yields a counter holding 5.
     */
    public synchronized AtomicInteger getIndex(Object client) {
        ensureMap();
        AtomicInteger index = indexes.get(client);
        if (index == null) {
            index = new AtomicInteger();
            indexes.put(client, index);
        }
        return index;
    }

    /**
     * Keeps an existing counter object, so references already handed out see the new value.
     */
    public synchronized void setIndex(Object client, int value) {
        ensureMap();
        AtomicInteger index = indexes.get(client);
        if (index == null) {
            index = new AtomicInteger(value);
            indexes.put(client, index);
        } else {
            index.set(value);
        }
        if (logger.isLoggable(Level.CONFIG)) {
            logger.config("Index initialized  with value " + value + " for id=" + client);
        }
    }
}
