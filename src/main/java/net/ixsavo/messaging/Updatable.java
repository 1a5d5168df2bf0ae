/*
 * Something that can be refreshed; update may fail with an IOException.
 */
package net.ixsavo.messaging;

import java.io.IOException;

public interface Updatable {
    void update() throws IOException;
}
