package app.calnevan;

import net.ixsavo.messaging.Connection;

/**
 * A connection that also receives CalneVan messages through onMessage.
 */
public interface MessageListener extends Connection {
    void onMessage(Message message);
}
