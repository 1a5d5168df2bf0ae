package app.calnevan;

import app.control.ErrorListener;
import app.control.ReadingChannel;
import app.control.StreamPair;

import java.io.IOException;

/**
 * Reads escaped CalneVan frames from the stream pair and routes each message to the node found by its
 * address path.
 */
public abstract class CalneVanDriver extends ReadingChannel<Message> implements Host {
    private final StreamEscapedReader parser;
    private final EscapedMessageWriter sender;
    private final NodeTree nodeTree;

    public CalneVanDriver(StreamPair streamPair, ErrorListener errorListener) {
        super("CalneVan", streamPair, errorListener);
        this.parser = new StreamEscapedReader(streamPair.getInput());
        this.sender = new EscapedMessageWriter(streamPair.getOutput());
        this.nodeTree = new NodeTree();
    }

    @Override
    public final NodeTree getNodeTree() {
        return this.nodeTree;
    }

    @Override
    public final EscapedMessageWriter getSender() {
        return this.sender;
    }

    @Override
    protected final boolean isReady(Message message) {
        // A null message is rejected.
        if (message == null) {
            return false;
        } else {
            Node node = this.findNode(message);
            // true when no node is found or the node does not accept the message
            return node == null || !node.handleResponse(message);
        }
    }

    public final Node findNode(Message message) {
        // The message buffer serves as the node path from the root.
        NodePath path = message.getBuffer();
        return this.nodeTree.findNode(path);
    }

    @Override
    public final void flushInput() throws IOException {
        // The delimiter follows the base flush so the outgoing stream gets a frame boundary.
        super.flushInput();
        this.sender.writeDelimiter();
    }

    @Override
    protected final synchronized Message next() {
        return this.parser.get();
    }
}
