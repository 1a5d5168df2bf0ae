package app.calnevan;

import app.project.Version;
import app.railway.control.DeviceCategory;
import app.railway.control.ElementId;
import app.util.DequeList;
import net.ixsavo.messaging.Dispatchable;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Representation of a CalneVan node.
 */
public final class Node {

    private static Logger logger = Logger.getLogger(Node.class.getName());

    /** Firmware of this node. */
    private volatile Version swVersion;
    /** Protocol version of this node. */
    private volatile Version pVersion;
    /** Associated feedback node. */
    private volatile FeedbackNode feedbackNode;

    /** Id of this node */
    private final NodeId id;
    /** Path of this node */
    private final NodePath path;

    /** The host providing message writer, node tree and error handling. */
    private final Host host;
    /** Collects the responses to pending requests. */
    private final ResponseWaiter waiter;

    /** The local messaging sequence number we use. */
    private int seq;
    /** The messaging sequence number we expect to get from the other side. */
    private int expectedSeq;
    /** The children nodes table. */
    private volatile NodeTable table;
    /** Node features */
    private volatile Features features;
    /** Device description */
    private volatile String product;
    /** Name */
    private volatile String name;

    /** Copying constructor. */
    private Node(NodeId id, Node n) {
        // The copy gets its own waiter so it shares no pending request with the original. Both
        // sequence counters carry over so numbering continues without a jump. Versions and the
        // feedback node are not copied and stay null on the copy until set again.
        this.id = id;
        this.path = n.path;
        this.host = n.host;
        this.waiter = new ResponseWaiter();
        this.seq = n.seq;
        this.expectedSeq = n.expectedSeq;
        this.table = n.table;
        this.features = n.features;
        this.product = n.product;
        this.name = n.name;
    }

    /** Creates a node. */
    public Node(NodeId id, NodePath path, Host host) {
        this.id = id;
        this.path = path;
        this.host = host;
        this.waiter = new ResponseWaiter();
        this.seq = 0;
        this.expectedSeq = 0;
        this.table = NodeTable.EMPTY;
        this.features = Features.EMPTY;
        this.product = "";
        this.name = "";
    }

    /**
     * Reads a version from a message.
     *
     * @param msg the message
     * @param pos the position in the message
     * @param size the size of the version
     *
     * @return the version
     */
    private Version readVersion(Message msg, int pos, int size) {
        // Returns null when fewer than size bytes remain after pos, so a short reply leaves the
        // caller's stored version untouched.
        if (msg.payloadLength() - pos < size)
            return null;

        // Parts that size does not cover are passed as -1.
        int minor = -1;
        int mivi = -1;
        // Bytes are least significant first. For size 3 with bytes 4, 2, 1 at pos, mivi is 4,
        // minor is 2, and 1 is passed first. This matches the patch, minor, major order that
        // handle() writes.
        if (size > 2) {
            mivi = msg.getByteAt(pos++);
        }
        if (size > 1) {
            minor = msg.getByteAt(pos++);
        }

        return Version.of(msg.getByteAt(pos), minor, mivi);
    }

    /**
     * Waits for the response to a request message.
     *
     * @param msg the request message
     * @param timeout the time to wait in milliseconds
     * @return the response or null if none arrived
     */
    private Message awaitResponse(Message msg, int timeout) {
        // The deadline counts from this start time. A stall grants one more full-length wait, but
        // any later wait is computed from this start and can already be expired.
        long start = System.currentTimeMillis();
        long max = timeout;

        // Only a stall report leads back here, and no limit is placed on how many stalls are
        // accepted.
        for (;;) {
            long delta = max;
            for (;;) {
                // A non-positive delta means the deadline has passed, and the result is null.
                if (delta > 0) {
                    // Wait till a new answer is available
                    Message resp = waiter.waitForResponse(delta);
                    if (resp != null) {
                        return resp;
                    }

                    ErrorCode error = waiter.getError();
                    if (error == null) {
                        if (waiter.isStall()) {
                            logger.config("Request stalled");
                            // Wait again for the full timeout
                            break;
                        }
                        // Remaining time after a wake-up that brought no response and no error.
                        // For example, with max 250 and 180 ms elapsed, it waits another 70.
                        delta = start + max - System.currentTimeMillis();
                        continue;
                    }
                    // A reported error ends the wait at once with null, even if time remains.
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("System error (" + error.getValue() + ") " + error);
                    }
                }

                return null;
            }
        }
    }

    public static Node create(Host host) {
        return new Node(NodeId.NONE, NodePath.ROOT, host);
    }

    /**
     * Reads a string from node.
     *
     * @param namespace the namespace of the string
     * @param idx the id of the string
     *
     * @return the string or null if none
     */
    private String readString(int namespace, int idx) {
        // The reply must echo the namespace and index and carry at least one byte of text after
        // those two. An empty string therefore gives null as well.
        Message msg = request(MessageType.STRING_GET, namespace, idx);
        if ((msg != null) &&
              (msg.payloadLength() > 2) &&
              (msg.getByteAt(0) == namespace) &&
              (msg.getByteAt(1) == idx)) {
            return msg.readTrimmedString(2);
        }
        return null;
    }

    /**
     * Check the sequence number of a request.
     *
     * @param seq the sequence number of the request
     *
     * @return true when the sequence number is correct
     */
    private boolean checkSequence(int seq) {
        // A zero on either side disables the check, which covers the first message and unsequenced
        // messages.
        boolean valid = ((expectedSeq == 0) || (seq == 0) || (expectedSeq == seq));
        if (!valid && logger.isLoggable(Level.WARNING)) {
            logger.warning("Unexpected sequence number " + seq + " received, expecting " + expectedSeq);
        }
        // The next expected number wraps from 255 to 1 and skips 0, the same cycle as nextSeq().
        expectedSeq = (seq < 255) ? (seq + 1) : 1;
        return valid;
    }

    /**
     * Sends the message sequenced to the node, passing I/O errors to the host.
     *
     * @param msg the message
     */
    private void sendQuietly(Message msg) {
        try {
            // transmitSequenced() is synchronized, so forwarding waits for any exchange in
            // progress on this node.
            transmitSequenced(msg);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(msg.toString());
            }
        } catch (IOException e) {
            host.onError(e);
        }
    }

    /**
     * Exchange a message to the node.
     *
     * @param msg the request message
     *
     * @return the response or null in case of an error
     */
    private synchronized Message exchange(Message msg) {
        // The request is registered before transmitting so that a response arriving immediately
        // can be matched against it.
        waiter.setRequest(msg);
        transmit(msg);

        // Fixed 250 ms wait. Because this method holds the node lock, all other sequenced traffic
        // to this node waits as well.
        Message response = awaitResponse(msg, 250);
        if (response == null) {
            logger.warning("No answer: " + msg);
        }
        // The waiter is reset whether or not a response came, so the next exchange starts clean.
        waiter.reset();

        return response;
    }

    /**
     * Send the message to the node.
     *
     * @param msg the message
     */
    private void transmit(Message msg) {
        host.getSender().handle(msg);
    }

    /**
     * @return the next message sequence number
     */
    private int nextSeq() {
        // seq starts at 0, so only the first message carries 0. After that, numbers cycle 1..255,
        // and 255 is followed by 1.
        int s = seq++;
        if (seq > 255)
            seq = 1;   // Do not use 0 as sequence for messages.
        return s;
    }

    /**
     * Loads the features of the node.
     */
    private final boolean loadFeatures() {
        Message msg = request(MessageType.FEATURE_GETALL);
        if (msg == null) {
            return false;
        }

        Features f;
        // The first payload byte is the number of entries that follow. Exactly that many GETNEXT
        // requests are sent unless the node stops early.
        int size = msg.getByteAt(0);
        if (size != 0) {
            DequeList<AttributeValue> temp = DequeList.withCapacity(size);
            for (int i = 0 ; i < size; i++ ) {
                msg = request(MessageType.FEATURE_GETNEXT);
                // A missing or "not available" reply ends the list early. Whatever was collected
                // so far is still stored, and the method returns true.
                if ((msg == null) || (msg.getType() == MessageType.FEATURE_NA)) {
                    break;
                }
                int code = msg.getByteAt(0);
                int value = msg.getByteAt(1);
                CalnevanAttribute key = CalnevanAttribute.fromCode(code);
                // Codes that CalnevanAttribute does not know are dropped.
                if (!key.isNone()) {
                    temp.add(AttributeValue.of(key, value));
                }
            }
            // Sorted before building, so the stored order does not depend on the order the node
            // reported the entries.
            temp.sortNatural();
            f = Features.of(temp);
        } else {
            f = Features.EMPTY;
        }
        features = f;

        return true;
    }

    /**
     * Load the product from this node.
     */
    private void loadProduct() {
        // Namespace 0, index 0 holds the product, answered the same way in handle(). A null reply
        // keeps the previous value.
        String s = readString(0, 0);
        if (s != null) {
            product = s;
        }
    }


    /**
     * Load the protocol version of this node.
     */
    private void loadProtocolVersion() {
        Message msg = request(MessageType.SYS_GET_P_VERSION);
        if (msg != null) {
            Version v = readVersion(msg, 0, 2);
            if (v != null) {
                pVersion = v;
            }
        }
    }

    /**
     * Load the software version of this node.
     */
    private void loadSoftwareVersion() {
        Message msg = request(MessageType.SYS_GET_SW_VERSION);
        if (msg != null) {
            Version v = readVersion(msg, 0, 3);
            if (v != null) {
                swVersion = v;
            }
        }
    }

    /**
     * Load the name from this node.
     */
    private void loadName() {
        // Namespace 0, index 1 holds the name.
        String s = readString(0, 1);
        if (s != null) {
            name = s;
        }
    }

    /**
     * Check whether the node/slave is a known CalneVan-node.
     *
     * @param repeats number of retries
     * @return the magic value read from the node
     * @throws IOException if the node turned out to be no CalneVan-node within the
     *      specified number of retries
     */
    public final int probeMagic(int repeats) throws IOException {
        // A repeats value of zero or less throws without sending anything. Each attempt can take
        // up to the 250 ms exchange timeout.
        for (int i = 0; i < repeats; i++) {
            Message msg = request(MessageType.SYS_GET_MAGIC);
            if (msg != null) {
                return msg.getVidAt(0);
            }
        }
        throw new IOException("Not a known CalneVan-system");
    }

    /**
     * @param id the id of an element attached to this node.
     *
     * @return the corresponding index in the list of element of the same type at this node.
     */
    public int indexOf(ElementId id) {
        return id.getIndex();
    }

    /**
     * Get the value for a feature.
     *
     * @param key the feature key
     *
     * @return the feature value
     */
    public AttributeValue feature(CalnevanAttribute key) {
        return features.get(key);
    }

    /**
     * Request a simple message (no parameters) of given type on this node.
     *
     * @param request The request to send.
     *
     * @return the response or null if nothing received
     */
    public final synchronized Message request(MessageType request) {
        int seq = nextSeq();
        Message msg = Message.create(path, seq, request);
        return exchange(msg);
    }

    /**
     * Request a simple message on this node.
     *
     * @param request The request to send.
     *
     * @return the response or null if nothing received
     */
    public final synchronized Message request(MessageType request, int... data) {
        int seq = nextSeq();
        Message msg = Message.createWithBytes(path, seq, request, data);
        return exchange(msg);
    }

    /**
     * @param c the device category
     *
     * @return id of element for a specified device category.
     */
    public ElementId option(DeviceCategory c) {
        return id.withOption(c);
    }

    /**
     * @param c the device category
     * @param index the index for element
     *
     * @return id of element for a specified device category and element index.
     */
    public ElementId option(DeviceCategory c, int index) {
        return id.withOptionIndex(c, index);
    }

    /**
     * Disable all.
     */
    public final void disable() {
        sendCommand(MessageType.SYS_DISABLE);
    }

    /**
     * Send a CALNEVAN command message (no parameters).
     *
     * @param type The command to send.
     */
    public final synchronized void sendCommand(MessageType type) {
        int seq = nextSeq();
        transmit(Message.create(path, seq, type));
    }

    /**
     * Send a request range message for this node.
     *
     * @param request the message type
     * @param count the count of messages in the range
     * @param first the start value of the range (inclusive the value itself)
     *
     * @throws IOException on errors
     */
    public final synchronized void requestRange(MessageType request, int count, int first) throws IOException {
        // count 0 sends nothing. A negative count fails when the array is created.
        if (count == 0) {
            return;
        }
        Message[] requests = new Message[count];
        int i = 0;
        // Sequence numbers are taken consecutively under the node lock, and the payload steps from
        // first. For example, first 5 and count 3 give the values 5, 6, 7.
        while (i < count) {
            int seq = nextSeq();
            requests[i] = Message.createWithBytes(path, seq, request, first + i);
            i++;
        }
        // All requests go to the writer in a single call rather than one transmit per message.
        host.getSender().writeAll(requests);
    }

    /**
     * Sets a single feature on this node.
     *
     * @param key the feature key
     * @param value the feature value
     */
    public void setFeature(CalnevanAttribute key, int value) {
        AttributeValue old = features.get(key);
        // The feature set is replaced only when the value actually changes.
        if (old == null || old.getValue() != value) {
            AttributeValue newFeature = AttributeValue.of(key, value);
            // with() is assigned back, so the stored Features is replaced rather than changed in
            // place.
            features = features.with(newFeature);
        }
    }

    /**
     * Sets the associated feedback node.
     */
    public void setFeedbackNode(FeedbackNode n) {
        feedbackNode = n;
    }

    /**
     * Updates the node table with the given node id.
     *
     * @param nodeId the node id
     */
    public void updateTable(NodeId nodeId) {
        table = table.remove(nodeId);
    }

    /**
     * Updates the node table with the given node.
     *
     * @param node the node
     */
    public void updateTable(Node node) {
        table = table.add(node);
    }

    /**
     * Send a CALNEVAN command message with parameters.
     *
     * @param type The command to send.
     * @param params the parameters
     */
    public final synchronized void sendCommand(MessageType type, int... params) {
        int seq = nextSeq();
        transmit(Message.createWithBytes(path, seq, type, params));
    }

    /**
     * Sets a product description (in memory).
     *
     * @param product the product description
     */
    public void setProduct(String product) {
        this.product = product;
    }

    /**
     * Sets a name (in memory).
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the path of this node.
     */
    public NodePath getPath() {
        return path;
    }

    /**
     * Sends a sequenced message to this node. Note that this synchronized implementation
     * prevents calling this method while there are pending requests.
     *
     * @param msg the message
     *
     * @throws IOException on errors
     */
    public final synchronized void transmitSequenced(Message msg) throws IOException {
        transmit(msg.withSequence(nextSeq()));
    }

    /**
     * @return the features of the node.
     */
    public Features getFeatures() {
        return features;
    }

    /**
     * @return the associated feedback node for this node.
     */
    public FeedbackNode getFeedbackNode() {
        return feedbackNode;
    }

    /**
     * @return This node's identifier.
     */
    public NodeId getId() {
        return id;
    }

    /**
     * @return description of the node's device.
     */
    public String getProduct() {
        return product;
    }

    /**
     * @return the protocol version.
     */
    public Version getProtocolVersion() {
        return pVersion;
    }

    /**
     * @return the version of the firmware.
     */
    public Version getSoftwareVersion() {
        return swVersion;
    }

    /**
     * @return the max. size of a string.
     */
    public int getStringSize() {
        AttributeValue v = feature(CalnevanAttribute.STRING_SIZE);
        // Returns 0 when the feature is absent, and initialize() then skips reading the product
        // and name strings.
        return (v != null) ? v.getValue() : 0;
    }

    /**
     * @return the table of all (direct) sub-nodes of this node.
     */
    public NodeTable getTable() {
        return table;
    }

    /**
     * @return a name/description for this node.
     */
    public String getName() {
        return name;
    }

    /**
     * Initializes a node.
     */
    public final void initialize() {
        // Versions load first. Each load keeps its previous value when the node gives no answer.
        loadSoftwareVersion();
        loadProtocolVersion();

        // Load features (attributes) and other information
        if (loadFeatures() && (getStringSize() > 0)) {
            loadProduct();
            loadName();
        }

        // Load node table
        if (id.hasFlag128()) {
            loadNodeTable();
        }

        // Let the host's node tree assign the feedback index of this node
        host.getNodeTree().assignFeedbackIndex(this);
    }

    /**
     * @return true when the node has enabled 'BM_POSITION_SECACK'.
     */
    public boolean hasPositionSecAck() {
        AttributeValue v = feature(CalnevanAttribute.BM_POSITION_SECACK);
        return (v != null) && (v.getValue() != 0);
    }

    /**
     * @return true when the node has enabled 'BM_SECACK_ON'.
     */
    public boolean hasSecAckOn() {
        AttributeValue v = feature(CalnevanAttribute.BM_SECACK_ON);
        return (v != null) && (v.getValue() != 0);
    }

    /**
     * @return true if this node has the root path.
     */
    public boolean isRootPath() {
        return path.isRoot();
    }

    /**
     * Load the node table for this node.
     */
    public void loadNodeTable() {
        // A depth-4 path has no free byte left, and child() would throw for it.
        if (path.getDepth() == 4) {
            // Maximum depth reached, no sub-nodes possible.
            return;
        }
        Message msg = request(MessageType.NODETAB_GETALL);
        if (msg == null) {
            return;
        }

        NodeTable t;
        // The first payload byte is the entry count, and at most that many GETNEXT requests
        // follow.
        int count = msg.getByteAt(0);

        if (count != 0) {
            // The slots are indexed by local address, so only addresses 0..127 are accepted.
            Node[] nodes = new Node[128];
            DequeList<Node> list = DequeList.withCapacity(count);

            int version = 0;
            NodeTree tree = host.getNodeTree();
            for (int i = 0; i < count; i++) {
                msg = request(MessageType.NODETAB_GETNEXT);
                if ((msg == null) || (msg.getType() == MessageType.NODE_NA)) {
                    break;
                }
                int ver = msg.getByteAt(0);
                int addrIdx = msg.getByteAt(1);
                if ((addrIdx < 0) || (addrIdx >= nodes.length)) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("Node table entry with invalid local address " + addrIdx + " ignored");
                    }
                    continue;
                }
                NodeId nodeId = NodeId.readFrom(msg, 2);
                // child(0) returns this node's own path, so the entry at address 0 describes this
                // node itself.
                NodePath path = this.path.child(addrIdx);
                Node node = tree.getNode(nodeId);
                // An existing tree node is reused only when both its id and its path match.
                // Otherwise a fresh node is created.
                if ((node == null) || !node.getPath().equals(path)) {
                    node = new Node(nodeId, path, host);
                }
                // The table version comes from the address-0 entry. It stays 0 if that entry never
                // arrives.
                if (addrIdx == 0) {
                    version = ver;
                }
                list.add(node);
                nodes[addrIdx] = node;
            }
            t = NodeTable.create(version, list, nodes);

        } else {
            t = NodeTable.EMPTY;
        }

        table = t;
    }

    /**
     * @return the copy of this node with a unique id instead of with unassigned address.
     */
    public final Node withUniqueId() {
        Node node = this;
        // A valid id, or no answer from the node, returns this same instance. Otherwise a copy
        // with the reported id is returned, and it shares the path and host.
        if (!id.isValid()) {
            Message msg = request(MessageType.SYS_GET_UNIQUE_ID);  // retrieve unique id
            if (msg != null) {
                // Overwrite old one with the real id.
                NodeId newId = NodeId.readFrom(msg, 0);
                node = new Node(newId, node);
            }
        }
        return node;
    }

    /**
     * Handles a message from a destination node.
     *
     * @param reply where responses are sent to
     * @param msg the message
     */
    public void handle(Dispatchable<Message> reply, Message msg) {
        Message response;

        MessageType type = msg.getType();
        switch (type) {
        case SYS_GET_MAGIC:
            // Locally generated replies carry sequence 0.
            response = Message.createWithBytes(path, 0,
                MessageType.SYS_MAGIC,
                new int[] { 0xFE, 0xAF });
            break;

        case SYS_GET_UNIQUE_ID: {
            int mask = id.getMask();
            int vid = id.getVid();
            int pid = id.getPid();
            // The unique id is written low byte first: mask as 2 bytes, vid as 1 byte, pid as 4
            // bytes. For example, pid 0x12345678 becomes 0x78, 0x56, 0x34, 0x12.
            response = Message.createWithBytes(path, 0,
                MessageType.SYS_UNIQUE_ID,
                new int[] { mask & 0xFF, mask >> 8 & 0xFF, vid, pid & 0xFF, pid >> 8 & 0xFF, pid >> 16 & 0xFF, pid >> 24 & 0xFF });
            break;
        }

        case SYS_GET_SW_VERSION:
            Version sw = swVersion;
            if (sw != null) {
                // Version bytes are sent patch, minor, major, the order readVersion() reads back
                // with size 3.
                response = Message.createWithBytes(path, 0,
                    MessageType.SYS_SW_VERSION,
                    new int[] { sw.getPatch(), sw.getMinor(), sw.getMajor() });
                break;
            }
            // With no stored version, the request is forwarded to the node, and its answer arrives
            // through the normal response path.
            sendQuietly(msg);
            return;

        case SYS_GET_P_VERSION:
            Version pv = pVersion;
            if (pv != null) {
                response = Message.createWithBytes(path, 0,
                    MessageType.SYS_P_VERSION,
                    new int[] { pv.getMinor(), pv.getMajor() });
                break;
            }
            sendQuietly(msg);
            return;

        case SYS_ENABLE:
            logger.fine("Receiver: System enable");
            return;  // No response required

        case SYS_DISABLE:
            logger.fine("Receiver: System disable");
            return;

        case SYS_CLOCK:
            logger.fine("Receiver: System clock");
            return;

        case STRING_GET:
            // This local id shadows the id field for the rest of the switch. Only the index byte
            // is examined; the namespace byte is not. Indexes 0 and 1 match loadProduct() and
            // loadName().
            int id = msg.getByteAt(1);
            if (id == 0) {
                response = Message.createWithText(path, 0, MessageType.STRING, product, new int[] { 0, 0 });
            } else if (id == 1) {
                response = Message.createWithText(path, 0, MessageType.STRING, name, new int[] { 0, 1 });
            } else {
                sendQuietly(msg);
                return;
            }
            break;

        case NODETAB_GETALL:
            if (logger.isLoggable(Level.CONFIG)) {
                logger.config("Node table get all = " + table.size());
            }
            // Resets this path's cursor in the reply's index table so that the following GETNEXT
            // requests walk from index 0.
            reply.getIndexTable().setIndex(path, 0);
            response = Message.createWithBytes(path, 0, MessageType.NODETAB_COUNT,
                new int[] { table.size() });
            break;

        case NODETAB_GETNEXT:
            // Each GETNEXT advances the per-path cursor. Past the end, nodeAt() gives null and
            // NODE_NA is sent.
            int addrIdx = reply.getIndexTable().getIndex(path).getAndIncrement();
            Node n = table.nodeAt(addrIdx);

            if (n != null) {
                int tv = table.getVersion();
                // The child's local address is its path byte at this node's depth.
                int localAddr = n.getPath().byteAt(path.getDepth());
                NodeId nid = n.getId();
                int mask = nid.getMask();
                int vid = nid.getVid();
                int pid = nid.getPid();
                response = Message.createWithBytes(path, 0,
                    MessageType.NODETAB,
                    new int[] { tv, localAddr, mask & 0xFF, mask >> 8 & 0xFF, vid, pid & 0xFF, pid >> 8 & 0xFF, pid >> 16 & 0xFF, pid >> 24 & 0xFF });
            } else {
                response = Message.createWithBytes(path, 0,
                    MessageType.NODE_NA,
                    new int[] { -1 });
            }
            break;

        case FEATURE_GETALL:
            if (logger.isLoggable(Level.CONFIG)) {
                logger.config("Features get all = " + features.size());
            }
            reply.getIndexTable().setIndex(path, 0);
            response = Message.createWithBytes(path, 0, MessageType.FEATURE_COUNT,
                new int[] { features.size() });
            break;

        case FEATURE_GETNEXT:
            // Same cursor scheme as the node table, reset by FEATURE_GETALL.
            int idx = reply.getIndexTable().getIndex(path).getAndIncrement();
            AttributeValue f = features.featureAt(idx);

            if (f != null) {
                int featureId = f.getKey().getValue();
                int value = f.getValue();
                response = Message.createWithBytes(path, 0,
                    MessageType.FEATURE,
                    new int[] { featureId, value });
            } else {
                response = Message.createWithBytes(path, 0,
                    MessageType.FEATURE_NA,
                    new int[] { -1 });
            }
            break;

        case FEATURE_GET:
            int featureNum = msg.getByteAt(0);
            CalnevanAttribute calnevanAttr = CalnevanAttribute.fromCode(featureNum);

            // An unknown code is answered with FEATURE_NA echoing the requested number.
            AttributeValue f2 = calnevanAttr.isNone() ? null : features.get(calnevanAttr);
            if (f2 != null) {
                int value = f2.getValue();
                response = Message.createWithBytes(path, 0,
                    MessageType.FEATURE,
                    new int[] { featureNum, value });
            } else {
                response = Message.createWithBytes(path, 0,
                    MessageType.FEATURE_NA,  // Feature not available
                    new int[] { featureNum });
            }
            break;

        case ACCESSORY_PARA_GET:
        case ACCESSORY_PARA_SET:
        case LC_MACRO_PARA_GET:
        case LC_MACRO_PARA_SET:
            try {
                // Forwarded with a fresh sequence number. This blocks the handling thread for up
                // to the exchange timeout, and a reply is sent only when the node answered.
                Message result = exchangeSequenced(msg);
                if (result != null) {
                    reply.send(result);
                }
            } catch (IOException e) {
                host.onError(e);
            }
            return;

        case LOCAL_EMITTER:
            logger.config("Sender: " + msg.getText());
            return;

        default:
            sendQuietly(msg);
            return;
        }

        // Only cases that end with break reach this send. All others have already returned.
        reply.send(response);
    }

    /**
     * Dispatch a message to this node.
     *
     * @param response the response message
     *
     * @return true, if handled
     */
    public boolean handleResponse(Message response) {
        // A sequence mismatch is only logged, and the response is still offered to the waiter.
        checkSequence(response.getSequence());
        return waiter.offerResponse(response);
    }

    /**
     * Exchange a message to the node with sequence control.
     *
     * @param msg the request message
     *
     * @return the response or null in case of an error
     *
     * @throws IOException on errors
     */
    public final synchronized Message exchangeSequenced(Message msg) throws IOException {
        return exchange(msg.withSequence(nextSeq()));
    }

    /**
     * Enable all.
     */
    public final void enable() {
        sendCommand(MessageType.SYS_ENABLE);
    }

    /**
     * @param builder characters are appended here to form a representation of this node.
     */
    public void appendTo(StringBuilder builder) {
        builder.append("Node\n");
        id.appendTo(builder);
        builder.append('\n');
        path.appendTo(builder);
        builder.append("\nProduct=");
        builder.append(product);
        builder.append("\nName=");
        builder.append(name);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        appendTo(b);
        return b.toString();
    }
}
