package app.calnevan;

import java.io.IOException;

/**
 * The interface needed for a class to support the nodes implemented in this package.
 */
public interface Host {

    /**
     * @return the writer for messages.
     */
    EscapedMessageWriter getSender();

    /**
     * @return the node tree.
     */
    NodeTree getNodeTree();

    /**
     * Handling of IO errors.
     */
    void onError(IOException e);
}
