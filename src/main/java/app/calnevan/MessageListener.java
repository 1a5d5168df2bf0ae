package app.calnevan;

import net.ixsavo.messaging.Connection;

/**
 * A connection that also receives CalneVan messages through broadcast.
 */
public interface MessageListener extends Connection {
    void broadcast(Message message);
}
