/*
 * Lifecycle of a channel; getName also labels its worker threads.
 */
package net.ixsavo.messaging;

import java.io.IOException;

public interface Connection {
    void start() throws IOException;
    void close() throws IOException;
    String getName();
}
