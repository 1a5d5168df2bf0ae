/*
 * Keeps the registry of known nodes keyed by id, the root node, and the ordered list of nodes that
 * hold feedback address ranges. Lookups by path start at the root and step through each node's
 * child table, while lookups by id use the map. Removing a node also removes its descendants and
 * its feedback entry. Calling setRoot discards every node and feedback range added before it, and
 * assignFeedbackIndex hands out ranges in the order nodes are registered for feedback.
 */
package app.calnevan;

import app.railway.control.Address;
import app.railway.control.ElementId;
import app.railway.control.RollingStock;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.util.MapFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class NodeTree {
    private static Logger LOG = Logger.getLogger(NodeTree.class.getName());
    private final Map<NodeId, Node> nodesByAddress = MapFactory.newLinkedMap();
    private final DequeList<Node> feedbackNodes = DequeList.empty();
    private Node root;

    public NodeTree() {
    }

    synchronized public Node getNode(NodeId id) {
        return nodesByAddress.get(id);
    }

    /**
     * Not synchronized itself: it reads the root once, then walks immutable NodeTable snapshots
     * one path byte per level. A root path returns the root. A missing child logs a warning and
     * returns null, and so does a missing root, except that a root path with no root returns null
     * silently.
     */
    public Node findNode(NodePath path) {
        Node node = getRoot();
        if (node == null) {
            if (!path.isRoot() && LOG.isLoggable(Level.WARNING)) {
                LOG.warning("Root node missing to find " + path);
            }

            return null;
        } else if (path.isRoot()) {
            return node;
        } else {
            int size = path.getDepth();

            for(int i = 0; i < size; ++i) {
                int childIndex = path.byteAt(i);
                node = node.getTable().childAt(childIndex);
                if (node == null) {
                    if (LOG.isLoggable(Level.WARNING)) {
                        LOG.warning("Could not find node " + path);
                    }

                    return null;
                }
            }

            return node;
        }
    }

    synchronized public ImmutableList2<Node> getNodes() {
        return ImmutableList2.copyOf(nodesByAddress.values());
    }

    /**
     * Each stock gets address 0 unless its id is valid and belongs to a registered node with a
     * feedback range, in which case that range supplies the address. The assignment is rewritten
     * and logged only when it was absent or its value differs.
     */
    synchronized public void updateFeedbackAddresses(ImmutableList2<RollingStock> stocks) {
        Iterator<RollingStock> iter = stocks.iterator();

        while(iter.hasNext()) {
            RollingStock stock = iter.next();
            int address = 0;
            ElementId id = stock.getId();
            if (id.isValid()) {
                NodeId nodeId = NodeId.fromPacket(id);
                Node node = getNode(nodeId);
                if (node != null) {
                    FeedbackNode feedback = node.getFeedbackNode();
                    if (feedback != null) {
                        address = feedback.addressOf(id);
                    }
                } else if (LOG.isLoggable(Level.WARNING)) {
                    LOG.warning("Feedback '" + stock.getName() + "' has an ID with no feedback support " + nodeId);
                }
            }

            Address current = stock.getAssignment();
            if (current == null) {
                stock.setAssignment(Address.single(address));
                if (LOG.isLoggable(Level.CONFIG)) {
                    LOG.config("Feedback " + stock.getName() + " new address " + address);
                }
            } else if (current.getValue() != address) {
                stock.setAssignment(Address.single(address));
                if (LOG.isLoggable(Level.CONFIG)) {
                    LOG.config("Feedback " + stock.getName() + " address " + current.getValue() + " -> " + address);
                }
            }
        }

    }

    /**
     * Returns false for an invalid id, or when this exact node was already stored. Otherwise the
     * node replaces any previous entry for the id and becomes root if its path is the root path.
     */
    synchronized public boolean addNode(Node node) {
        NodeId id = node.getId();
        if (!id.isValid()) {
            return false;
        } else if (nodesByAddress.put(id, node) == node) {
            return false;
        } else {
            if (node.isRootPath()) {
                root = node;
            }

            return true;
        }
    }

    /**
     * Recurses through the removed node's child table, so every descendant also leaves the map and
     * the feedback list. Returns the removed node, or null if the id was unknown.
     */
    synchronized public Node removeNode(NodeId id) {
        Node node = nodesByAddress.remove(id);
        if (node != null) {
            if (node.isRootPath()) {
                root = null;
            }

            if (node.getFeedbackNode() != null) {
                feedbackNodes.remove(node);
            }

            Iterator<Node> iter = node.getTable().iterator();

            while(iter.hasNext()) {
                Node child = iter.next();
                removeNode(child.getId());
            }
        }

        return node;
    }

    synchronized public ImmutableList2<Node> getFeedbackNodes() {
        return ImmutableList2.copyOf(feedbackNodes);
    }

    /**
     * Gives the node a feedback range sized by its bitmap size plus its input notify count, and
     * returns false for nodes needing none. The first range starts at 1, and later ones follow the
     * last registered range. If the last node has no range, the start is the list size times 128,
     * so 3 listed nodes give 384.
     */
    synchronized boolean assignFeedbackIndex(Node node) {
        int size = FeedbackNode.bmSize(node);
        int notifyCount = FeedbackNode.inputNotifyCount(node);
        int total = size + notifyCount;
        if (total == 0) {
            return false;
        } else {
            int address;
            if (feedbackNodes.isEmpty()) {
                address = 1;
            } else {
                FeedbackNode last = feedbackNodes.getLast().getFeedbackNode();
                if (last != null) {
                    address = last.nextFreeAddress(total);
                } else {
                    address = feedbackNodes.size() * 128;
                }
            }

            node.setFeedbackNode(new FeedbackNode(address, size, notifyCount));
            feedbackNodes.add(node);
            return true;
        }
    }

    synchronized public Node getRoot() {
        return root;
    }

    /**
     * Only a node on the root path is accepted as root, and its id is stored only if valid. Any
     * other argument leaves the tree empty with no root and returns false.
     */
    synchronized public boolean setRoot(Node node) {
        nodesByAddress.clear();
        feedbackNodes.clear();
        boolean result;
        if (node != null && node.isRootPath()) {
            NodeId id = node.getId();
            if (id.isValid()) {
                nodesByAddress.put(id, node);
            }

            root = node;
            result = true;
        } else {
            root = null;
            result = false;
        }

        return result;
    }
}
