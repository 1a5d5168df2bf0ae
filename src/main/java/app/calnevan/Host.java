package app.calnevan;

import java.io.IOException;

/**
 * The interface needed for a class to support the nodes implemented in this package.
 */
public interface Host {

    /**
     * @return the writer for messages.
     */
    EscapedMessageWriter getWriter();

    /**
     * @return the node tree.
     */
    NodeTree getTree();

    /**
     * Handling of IO errors.
     */
    void onError(IOException e);
}
