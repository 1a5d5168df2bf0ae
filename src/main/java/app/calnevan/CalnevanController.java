/*
 * Drives a CalneVan command station, which is reached as a tree of nodes, and maps that tree onto
 * the layout model. Startup runs in a fixed order: initLocomotives rebuilds the node tree through
 * initializeNode and refreshNodeList, initFeedbacks reads the current occupancy, and afterStart
 * queries the boosters, hooks the clock and starts the optional receiver. Incoming messages reach
 * handleMessage, which dispatches them by type to handlers for accessories, feedback, boosters,
 * drive events and node changes; each handler first finds the sending node through nodeRegistry.
 * Outgoing commands go from the base class hooks to the node found by getNodeFor or findNodeFor.
 * The node tree, the boosterNodes list and the executors are shared across threads; clearQueue
 * removes the clock listener and shuts the executors down before the base class clears its queue.
 */
package app.calnevan;

import app.project.Version;
import app.queue.TaskQueueGroup;
import app.control.AbstractDecoderController;
import app.control.ControlInterface;
import app.control.DeviceUtils;
import app.control.LocSpeedInfo;
import app.control.Outcome;
import app.control.PowerState;
import app.control.StreamPair;
import dcc.packet.Manufacturer;
import app.device.model.ChannelInfo;
import app.device.model.ChannelValue;
import app.device.model.DeviceGroup;
import app.device.model.DeviceInfo;
import app.device.model.ModuleDescriptor;
import app.device.model.ModuleGroup;
import app.device.model.NodeList;
import net.ixsavo.messaging.Connection;
import net.ixsavo.messaging.Dispatchable;
import net.ixsavo.messaging.MessageRouter;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.AccessoryState2;
import app.railway.control.AccessoryState3;
import app.railway.control.Address;
import app.railway.control.Address2;
import app.railway.control.AddressChain;
import app.railway.control.BitVector;
import app.railway.control.Block2;
import app.railway.control.BoosterStatus;
import app.railway.control.CarTarget;
import app.railway.control.Clock;
import app.railway.control.ConfigurationCommand;
import app.railway.control.Controller;
import app.railway.control.Descriptor;
import app.railway.control.DeviceCategory;
import app.railway.control.DeviceNames;
import app.railway.control.Direction;
import app.railway.control.ElementId;
import app.railway.control.Fuel;
import app.railway.control.InterlockingService;
import app.railway.control.LightType;
import app.railway.control.LocationRef;
import app.railway.control.Locomotive;
import app.railway.control.Occupancy;
import app.railway.control.PowerReading;
import app.railway.control.RollingStock;
import app.railway.control.Signal2;
import app.railway.control.StateValue;
import app.railway.control.TimedValue;
import app.railway.control.TrackBlock;
import app.railway.control.TrackPosition;
import app.railway.control.Turntable;
import app.railway.control.TurntablePosition;
import accessory.ScheduledExecutor;
import train.net.protocol.ProtocolAddress;
import train.net.protocol.DecoderProtocol;
import app.station.listeners.DisplayListener;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.util.MapFactory;
import app.util.ImmutableSet;

import java.io.IOException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Controller for a CalneVan command station. */
public final class CalnevanController extends AbstractDecoderController<AddressedEntry>
        implements MessageRouter<Message> {

    /**
     * Class logger. Most calls check isLoggable first, so message strings are built only when that
     * level is enabled.
     */
    static final Logger log23 = Logger.getLogger(CalnevanController.class.getName());

    /**
     * Volatile reference to an immutable list that refreshNodeList replaces as a whole, so
     * broadcastState and findNodeFor, which read it without a lock, always see a complete list. It
     * holds only nodes with flag 16, and nodes with GEN_DRIVE_BUS active come first.
     */
    private volatile ImmutableList2<Node> boosterNodes = ImmutableList2.empty();
    /**
     * The relay built from this controller and the streams; it owns the node tree and resolves the
     * node that sent a message.
     */
    private final CalneVanDriver  nodeRegistry;
    /**
     * Null unless the factory state flags are positive. When present, every message passed to
     * handleMessage is broadcast to it afterwards; afterStart starts it and initializeDevices
     * closes it.
     */
    private final MessageListener receiver;
    /**
     * Cleared and refilled in each refreshNodeList pass, reduced per node in handleNodeLost and
     * stopped in clearQueue.
     */
    private final Watchdog watchdog;
    /**
     * Runs deferred node work (DeliverTask, ReceiveTask) and also accessory tasks when no
     * accessory queue group exists; clearQueue shuts it down.
     */
    private final ScheduledExecutor commandExecutor;
    /**
     * The layout clock taken once from the game state, so the tick listener is added to and
     * removed from the same instance.
     */
    private final Clock eventBus;
    private final DisplayListener busListener;
    /**
     * Lower bound used by encodeAddress: addresses from this value up to 127 get the 0xc000
     * marker.
     */
    private final int addressLimit;
    /**
     * Chooses how accessory numbers map to wire addresses: with it set, outgoing numbers get +3
     * and incoming ones -3, otherwise -1 and +1 respectively.
     */
    private final boolean zeroBasedAddressing;
    /**
     * Swaps the meaning of red and green in both directions, in createAccessoryState and in
     * handleAccessoryMessage.
     */
    private final boolean invertedOutputs;
    /**
     * Number of accessory queues. A value of 0 or less disables the queue group and also makes
     * notifyAccessories and awaitAccessoryState do nothing.
     */
    private final int accessoryQueueCount;
    /**
     * Null when accessoryQueueCount is not positive. setAccessoryOutput picks a queue index from
     * the last element of the node path modulo accessoryQueueCount, so tasks for the same node
     * always land on the same index.
     */
    private final TaskQueueGroup accessoryQueue3;

    /** Constructs the controller. */
    public CalnevanController(StreamPair streams, FeatureHandlerFactory factory) {
        super(factory, 16 * 1024, 4 * 1024);
        // The state flags are read once here; only a positive value leads to a receiver being
        // created below.
        int flags = factory.getCurrentState();
        factory.getSettings();
        // The relay gets this controller, so it can call back into handleMessage and the node
        // tasks.
        nodeRegistry = new MessageRelay(this, streams, factory);
        receiver = flags > 0 ? ReceiverFactory.create(factory.getSettings(), flags, this) : null;
        watchdog = new MessageSink(this);
        commandExecutor = ScheduledExecutor.createPool("CalneVan-commands", 1, 7);
        // The clock comes from the game state as it is at construction time.
        eventBus = getGameState().getTrackState().getClock();
        busListener = new SafeFlusher(this, factory);
        addressLimit = factory.getLongAddress();
        zeroBasedAddressing = factory.isAccessoryOffset();
        invertedOutputs = factory.isInvertAccessoryOutput();
        accessoryQueueCount = factory.getListener();
        accessoryQueue3 = accessoryQueueCount > 0 ? new TaskQueueGroup("CalneVan Accessory Queue", 4) : null;
    }

    /**
     * Refreshes all devices which are handled by this CalneVan controller.
     */
    private void refreshNodeList() {
        NodeTree treeMapper = nodeRegistry.getNodeTree();
        Collection<Node> nodes = treeMapper.getNodes();
        DequeList<Descriptor> foundDevices = DequeList.empty();
        DequeList<ModuleDescriptor> moduleList = DequeList.withCapacity(nodes.size());
        StringBuilder versions = new StringBuilder();
        ImmutableList2<Node> activeNodes = ImmutableList2.empty();
        // Every watched node is started again in the loop, so a node that was removed or now
        // reports a GEN_WATCHDOG of 0 ends up unwatched.
        final var watchdog = this.watchdog;
        watchdog.clearAll();
        for (Node node : nodes) {
            NodeId nodeId = node.getId();
            String modulePrefix = node.getName();
            String nodeName = node.getName();
            Features nodeFeatures = node.getFeatures();
            // 0x10 is used when the node reports no RELEVANT_PID_BITS value; the same mask drives
            // the NodeKind lookup and the fallback PID text.
            int pidMask = nodeFeatures.valueOr(CalnevanAttribute.RELEVANT_PID_BITS, 0x10);
            String vendorName = Manufacturer.describeCode(nodeId.getVid());
            Version firmwareVersion = node.getSoftwareVersion();
            Version protocolVersion = node.getProtocolVersion();
            ElementId uniqueId = nodeId.toPacket();
            String shortId = nodeId.toShortString();
            // A node without a name gets a prefix: the label of a matching NodeKind if one is
            // found, otherwise the id formatted with the mask behind "PID=".
            if (modulePrefix.length() == 0) {
                NodeKind nodeKind = NodeKind.find(nodeId, pidMask);
                if (nodeKind != null) {
                    modulePrefix = nodeKind.getLabel();
                } else {
                    modulePrefix = nodeId.formatMasked(pidMask, "PID=");
                }
            }
            // The display name falls back to the short id string, so the notice is never built
            // from an empty name.
            if (nodeName.length() == 0) {
                nodeName = shortId;
            }
            // For example, prefix "X" and an empty node name with short id "S" give the notice "X
            // → S", shared by every descriptor of this node.
            String notice = modulePrefix + " → " + nodeName;
            String details = nodeId.describe();
            Map<String, Object> metadata = MapFactory.newHashMap(6);
            metadata.put("name", modulePrefix);
            metadata.put("vendor", vendorName);
            metadata.put("serial", shortId);
            metadata.put("address", node.getPath());
            metadata.put("protocol", protocolVersion);
            metadata.put("version", firmwareVersion);
            // The description takes the raw node name, which may be empty, not the fallback chosen
            // above.
            metadata.put("description", node.getName());
            ImmutableList2<ChannelInfo> channels = null;
            // Only nodes on the root path with a known firmware version contribute; entries are
            // comma-separated, each the prefix, then "=v", then the version as appendTo writes it.
            if (node.isRootPath() && firmwareVersion != null) {
                if (versions.length() > 0) {
                    versions.append(", ");
                }
                versions.append(modulePrefix);
                versions.append("=v");
                firmwareVersion.appendTo(versions, "");
            }
            // Nodes with flag 16 are the track outputs. The watchdog value is multiplied by 100
            // before start, so a feature value of 5 becomes 500.
            if (nodeId.hasFlag16()) {
                int timeout = nodeFeatures.valueOr(CalnevanAttribute.GEN_WATCHDOG, 0);
                if (timeout > 0) {
                    watchdog.start(node, timeout * 100);
                }
                // Prepending puts drive-bus nodes at the front, and findNodeFor uses the first
                // list entry as its fallback target.
                if (nodeFeatures.isActive(CalnevanAttribute.GEN_DRIVE_BUS)) {
                    activeNodes = activeNodes.prepend(node);
                } else {
                    activeNodes = activeNodes.append(node);
                }
                foundDevices.add(new Descriptor(DeviceCategory.TRACK, uniqueId, notice, details));
            }
            if (nodeId.hasFlag8()) {
                foundDevices.add(new Descriptor(DeviceCategory.PROGRAM, uniqueId, notice, details));
            }
            // Booster nodes are the only ones that get channel curves; every other module
            // descriptor carries null channels. A missing BST_AMPERE falls back to 0x93 before
            // decoding.
            if (nodeId.hasFlag2()) {
                foundDevices.add(new Descriptor(DeviceCategory.BOOSTER, uniqueId, notice, details));
                int maxAmpere = nodeFeatures.valueOr(CalnevanAttribute.BST_AMPERE, 0x93);
                float currentLimit = FeedbackMath.decodeCurrent(maxAmpere);
                channels = FeedbackMath.voltageCurves(currentLimit);
                if (log23.isLoggable(Level.CONFIG)) {
                    // The interval feature is multiplied by 10 for the millisecond figure in the
                    // log.
                    int currentInterval = nodeFeatures.valueOr(CalnevanAttribute.BST_CURMEAS_INTERVAL, 0) * 10;
                    log23.config("Diagnostics '" + modulePrefix + "' every " + currentInterval + " ms");
                    log23.config("MaxCurrent=" + currentLimit + " A");
                }
            }
            // Stays 0 unless the node has flag 64 and a positive BM_SIZE; the input offset further
            // down is shifted by this count.
            int feedbackCount = 0;
            if (nodeId.hasFlag64()) {
                feedbackCount = nodeFeatures.valueOr(CalnevanAttribute.BM_SIZE, 0);
                if (feedbackCount > 0) {
                    FeedbackNode feedbackInfo = node.getFeedbackNode();
                    // The feedback range starts at the feedback node address, or at 0 when the
                    // node has none.
                    int offset = feedbackInfo != null ? feedbackInfo.getAddress() : 0;
                    foundDevices.add(new Descriptor(
                            DeviceCategory.FEEDBACK, uniqueId, feedbackCount, offset, notice, details));
                } else {
                    feedbackCount = 0;
                }
            }
            if (nodeId.hasFlag4()) {
                int count = nodeFeatures.valueOr(CalnevanAttribute.ACCESSORY_COUNT, 0);
                if (count > 0) {
                    foundDevices.add(new Descriptor(DeviceCategory.ACCESSORY, uniqueId, count, 0, notice, details));
                }
            }
            if (nodeId.hasFlag1()) {
                // Low byte and extended high byte form one flat port count; for example 0x10 and
                // 0x02 give 0x0210, which is 528.
                int flatRange = nodeFeatures.valueOr(CalnevanAttribute.CTRL_PORT_FLAT_MODEL, 0)
                        + (nodeFeatures.valueOr(CalnevanAttribute.CTRL_PORT_FLAT_MODEL_EXTENDED, 0) << 8);
                // The switch count is the larger of the light port and backlight counts, but a
                // positive flat range replaces it.
                int count = nodeFeatures.maxValue(new CalnevanAttribute[]{
                        CalnevanAttribute.CTRL_LPORT_COUNT, CalnevanAttribute.CTRL_BACKLIGHT_COUNT});
                if (count > 0) {
                    if (flatRange > 0) {
                        count = flatRange;
                    }
                    foundDevices.add(new Descriptor(DeviceCategory.SWITCH, uniqueId, count, 0, notice, details));
                }
                if (nodeFeatures.isActive(CalnevanAttribute.CTRL_INPUT_NOTIFY)) {
                    count = nodeFeatures.valueOr(CalnevanAttribute.CTRL_INPUT_COUNT, 0);
                    if (count > 0) {
                        if (flatRange > 0) {
                            count = flatRange;
                        }
                        FeedbackNode feedbackInfo = node.getFeedbackNode();
                        // Inputs are placed right after this node's feedback range; for example 16
                        // feedbacks at address 100 put the first input at 116. Without a feedback
                        // node the offset is 0.
                        int offset = feedbackInfo != null ? feedbackCount + feedbackInfo.getAddress() : 0;
                        foundDevices.add(new Descriptor(
                                DeviceCategory.INPUT, uniqueId, count, offset, notice, details));
                    }
                }
            }
            if (nodeId.hasFlag128()) {
                foundDevices.add(new Descriptor(DeviceCategory.HUB, uniqueId, notice, details));
            }
            // Position reporting is announced with a fixed count of 0xffff.
            if (nodeFeatures.isActive(CalnevanAttribute.BM_POSITION_ON)) {
                foundDevices.add(new Descriptor(DeviceCategory.POSITION, uniqueId, 0xffff, 0, notice, details));
            }
            moduleList.add(ModuleDescriptor.create(uniqueId, metadata, channels));
        }
        // The list is published only once the loop is done, so readers never see a partial list.
        boosterNodes = activeNodes;
        // The device list goes out first, then the module group, and the feedback addresses are
        // updated last.
        sendNodes(NodeList.copyOf(foundDevices));
        sendDeviceData(ModuleGroup.createFrom(versions.toString(), moduleList));
        treeMapper.updateFeedbackAddresses(getOwnRollingStock());
    }

    /**
     * Sends a logical accessory command.
     *
     * @param node the node instance
     * @param data the command data
     * @return whether the command has been acknowledged
     */
    private Outcome sendAccessoryCommand(Node node, int... data) {
        // The result is SUCCEEDED only if the reply is a CS_ACCESSORY_ACK with exactly 3 payload
        // bytes and a positive third byte; no reply or any other reply gives FAILED.
        Message answer = node.request(MessageType.CS_ACCESSORY, data);
        if (answer != null
                && answer.getType() == MessageType.CS_ACCESSORY_ACK
                && answer.payloadLength() == 3) {
            if (answer.getByteAt(2) > 0) {
                return Outcome.SUCCEEDED;
            }
        }
        return Outcome.FAILED;
    }

    /**
     * Passes a battery level to all items with this address.
     *
     * @param nodeId the reporting node
     * @param address the address of the items
     * @param level the battery level
     */
    private void applyBatteryLevel(NodeId nodeId, int address, int level) {
        // All blocks registered at this address are visited. A block whose id is valid but belongs
        // to another node is skipped, while blocks without a valid id get the level whatever node
        // reported it.
        for (TrackBlock block : getTrackItemBlock().getQueue(address)) {
            ElementId elementId = block.getId();
            if (elementId.isValid() && !nodeId.matches(elementId)) {
                continue;
            }
            Fuel.setLevel(block, level);
        }
    }

    /**
     * Requests the children of a node later.
     *
     * @param requester the node whose children are requested
     * @param version   the version of the node table reported by the node
     */
    private void queueStatusRequest(Node requester, int version) {
        NodeTable parent = requester.getTable();
        // The task is queued only when the locally held table is older than the version the node
        // reports; the executor runs it later, off the message-handling thread.
        if (parent.getVersion() < version) {
            DeliverTask task = new DeliverTask(this, requester);
            commandExecutor.execute(task);
        }
    }

    /**
     * Confirms the reception of a message about a new or lost node.
     *
     * @param requester the node which reported the new or lost node
     * @param version   the version value which accompanied the creation or loss of the node
     * @param index     the local index of the node
     * @param target    the node which was created or lost
     */
    private void sendNodeChangedAck(Node requester, int version, int index, NodeId target) {
        try {
            // Nine slots: the version, the local index, and from slot 2 on the bytes of the target
            // node id.
            int[] result = new int[9];
            result[0] = version;
            result[1] = index;
            target.writeBytes(result, 2);
            requester.sendCommand(MessageType.NODE_CHANGED_ACK, result);
        } catch (Exception ex) {
            // the node reports I/O errors without declaring them
            if (!(ex instanceof IOException)) {
                // Because the try calls only methods without checked exceptions, the rethrow here
                // passes on unchecked exceptions unchanged, while I/O failures go to
                // handleIOException instead of escaping.
                throw ex;
            }
            handleIOException((IOException) ex);
        }
    }

    /**
     * Processes an accessory state message or event.
     *
     * @param node the sending node
     * @param action the received message
     */
    private void handleAccessoryEvent(Node node, Message action) {
        // Byte 0 is the port, byte 1 the aspect, byte 3 the flags and byte 4 the delay or error
        // number; byte 2 is not read.
        int pnum = action.getByteAt(0);
        int info = action.getByteAt(1);
        int flags = action.getByteAt(3);
        int totalDelay = action.getByteAt(4);

        // Flag bit 7 marks an error report; the error number is the low 7 bits of byte 4.
        if ((flags & 0x80) != 0) {
            int token = totalDelay & 0x7f;
            if (log23.isLoggable(Level.WARNING)) {
                log23.warning("Error " + token + " in accessory on port " + pnum);
            }
        } else if ((flags & 1) == 0) {
            ElementId elementId = node.option(DeviceCategory.ACCESSORY, pnum);
            InterlockingService control = getControllers();
            for (Controller mainDevice : control.getByReference(elementId)) {
                StateValue state = DeviceUtils.getPosition(mainDevice, info, 7);
                if (state.isValid()) {
                    control.removeTrain(mainDevice, state);
                    notifyAccessories();
                }
            }
            if (log23.isLoggable(Level.FINE)) {
                log23.fine(node.getId().describe()
                        + ", Port=" + pnum + " => Aspect=" + info);
            }
        } else if (action.payloadLength() <= 5) {
            if (log23.isLoggable(Level.FINE)) {
                int singleDelay = FeedbackMath.decodeDuration(totalDelay);
                log23.fine(node.getId().describe()
                        + ", Port=" + pnum + ", Wait=" + singleDelay + " ms for Aspect=" + info);
            }
        } else {
            ElementId elementId = node.option(DeviceCategory.ACCESSORY, pnum);
            for (int ptr = 5, length = action.payloadLength(); ptr < length;) {
                int kind = action.getByteAt(ptr++);
                int parameter;
                if (kind < 0x40) {
                    parameter = action.getByteAt(ptr++);
                    if (kind == 1 && elementId.isValid()) {
                        updateTurntableState(elementId, parameter);
                    }
                } else if (kind < 0x80) {
                    parameter = action.getVidAt(ptr);
                    ptr += 2;
                } else if (kind < 0xc0) {
                    parameter = action.getVidAt(ptr);
                    parameter |= action.getByteAt(ptr + 2) << 8;
                    ptr += 3;
                } else {
                    break;
                }
                if (log23.isLoggable(Level.FINE)) {
                    log23.fine("Extra state info: type=" + kind + ", value=" + parameter);
                }
            }
        }

        // A notification is always followed by an ACCESSORY_GET for the same port, whichever
        // branch ran above.
        if (action.getType() == MessageType.ACCESSORY_NOTIFY) {
            try {
                node.sendCommand(MessageType.ACCESSORY_GET, pnum);
            } catch (Exception ex) {
                if (!(ex instanceof IOException)) {
                    throw ex;
                }
                handleIOException((IOException) ex);
            }
        }
    }

    /**
     * Processes and broadcasts the current position of a turntable.
     *
     * @param elementId the related informational accessory
     * @param position the raw position value
     */
    private void updateTurntableState(ElementId elementId, int position) {
        for (Controller controller : getControllers().getByReference(elementId)) {
            if (controller instanceof Turntable) {
                Turntable turntable = (Turntable) controller;
                int capacity = turntable.getSpec().size();
                // Scales the raw value from a 0..240 range onto the turntable's capacity with
                // integer division; for example capacity 48 and position 120 give step 24.
                int step = capacity * position / 240;
                TurntablePosition current = turntable.getPosition2();
                // The step is replaced only when it changed, and the current rotation direction is
                // kept.
                if (step != current.getStep()) {
                    TurntablePosition target = TurntablePosition.of(step, current.isClockwise());
                    getControllers().removeTrain(controller, target);
                }
            }
        }
        if (log23.isLoggable(Level.FINE)) {
            // The log uses 1.5 degrees per unit, so 240 units make a full turn.
            log23.fine("Turntable intermediate state " + position * 1.5f + " degrees");
        }
    }

    /**
     * Sets the output of a light based on the given state.
     *
     * @param light the light
     * @param state the light state
     */
    private void setLightOutput(Signal2 light, AccessoryState2 state) {
        ElementId elementId = light.getId();
        Node node = getNodeFor(elementId);
        if (node == null) {
            if (log23.isLoggable(Level.WARNING)) {
                log23.warning("Light '" + light.getName() + "' has an unknown ID " + elementId);
            }
            return;
        }
        // A negative index means the id does not name a port of this node.
        int port = node.indexOf(elementId);
        if (port < 0) {
            if (log23.isLoggable(Level.WARNING)) {
                log23.warning("Light '" + light.getName() + "' has no port");
            }
            return;
        }
        int op;
        int portRange;
        LightType style = light.getStyle();
        Features features = node.getFeatures();
        // A positive flat range switches to flat port numbering, with the extended value as the
        // high byte.
        int hubRange = features.valueOr(CalnevanAttribute.CTRL_PORT_FLAT_MODEL, 0)
                + (features.valueOr(CalnevanAttribute.CTRL_PORT_FLAT_MODEL_EXTENDED, 0) << 8);
        // Without flat numbering, on/off lights use op 1 within LPORT_COUNT ports and all other
        // styles use op 6 within 64 ports.
        if (hubRange == 0) {
            if (style.isOnOff()) {
                op = 1;
                portRange = features.valueOr(CalnevanAttribute.CTRL_LPORT_COUNT, 0);
            } else {
                op = 6;
                portRange = 64;
            }
            if (port >= portRange) {
                if (log23.isLoggable(Level.WARNING)) {
                    log23.warning("Light '" + light.getName() + "' port out of range " + port);
                }
                return;
            }
        } else if (port < hubRange) {
            op = port & 0xff;
            port = port >> 8 & 0xf;
        } else {
            if (log23.isLoggable(Level.WARNING)) {
                log23.warning("Light '" + light.getName() + "' flat port out of range " + port);
            }
            return;
        }
        final int color;
        // On/off lights send 3 for active and 2 for inactive; other styles take 8 bits from the
        // state through extractBits.
        if (style.isOnOff()) {
            color = state.isActive() ? 3 : 2;
        } else {
            color = style.extractBits(state, 8);
        }
        // The light is unbound before the request is sent.
        unbind(light, state);
        Message reply = node.request(MessageType.LC_OUTPUT, op, port, color);
        // The new state is recorded unless there is no reply or the reply is LC_NA.
        if (reply != null && reply.getType() != MessageType.LC_NA) {
            getControllers().removeTrain(light, state);
        }
    }

    /**
     * Sends BOOST_QUERY to the node of each block with a valid id; blocks without a valid id are
     * skipped without a log entry, and the call's result is not read here.
     */
    private void updateBoosterStates() {
        Iterator<Block2> iterator = getBlocks().iterator();
        while (iterator.hasNext()) {
            Block2 booster = iterator.next();
            ElementId elementId = booster.getId();
            if (elementId.isValid()) {
                Node node = getNodeFor(elementId);
                if (node != null) {
                    node.sendCommand(MessageType.BOOST_QUERY);
                } else  if (log23.isLoggable(Level.WARNING)) {
                    log23.warning("Booster '" + booster.getName() + "' has an unknown ID " + elementId);
                }
            }
        }
    }

    /**
     * Transfers a new state to the device.
     *
     * @param state the state to set
     */
    private void applyNetState(SystemState state) {
        PowerState powerState;
        // Off is checked first, then moving, then programming; a state that is none of these
        // leaves the power state as it is.
        if (state.isOff()) {
            powerState = PowerState.STOP;
        } else if (state.isMoving()) {
            powerState = PowerState.GO;
        } else if (state.isProgramming()) {
            powerState = PowerState.PROGRAM;
        } else {
            return;
        }
        dispatch(powerState);
    }

    private void handleAccessoryStateEvent(Message message) {
        // Accessory events from nodes that are not in the tree are only logged at info level.
        Node node = nodeRegistry.findNode(message);
        if (node != null) {
            handleAccessoryEvent(node, message);
        } else {
            log23.info("Accessory state event from unknown node " + message);
        }
    }

    /**
     * Uses the same acceptance rule as sendAccessoryCommand, but returns a boolean: only a
     * CS_DRIVE_ACK with 3 payload bytes and a positive third byte counts.
     */
    private boolean sendDriveCommand(Node node, int... data) {
        Message answer = node.request(MessageType.CS_DRIVE, data);
        return answer != null
                && answer.getType() == MessageType.CS_DRIVE_ACK
                && answer.payloadLength() == 3
                && answer.getByteAt(2) > 0;
    }

    private void initializeNode() throws IOException {
        NodeTree treeMapper = nodeRegistry.getNodeTree();
        // A first root node is registered so the probe and enable calls have a tree to work in; it
        // is replaced below by the version that carries the unique id.
        Node master = Node.create(nodeRegistry);
        treeMapper.setRoot(master);
        int features = master.probeMagic(3);
        // Only the two known probe results are logged; any other result still goes on with the
        // same steps.
        if (features == 45054) {
            log23.config("Standard CalneVan node");
        } else if (features == 45069) {
            log23.config("Reduced bootloader only");
        }
        master.enable();
        Node root = master.withUniqueId();
        // setRoot reports whether the root changed, and only then is the new root initialized.
        boolean changed = treeMapper.setRoot(root);
        if (changed) {
            root.initialize();
        }
        // Counts every node found below the root, including the children of hubs.
        int nodeCount = countRetrievedNodes(root);
        if (log23.isLoggable(Level.CONFIG)) {
            if (nodeCount == 1) {
                log23.config("1 node has been retrieved");
            } else {
                log23.config(nodeCount + " nodes have been retrieved");
            }
        }
        // The root is disabled before the device lists are rebuilt.
        root.disable();
        refreshNodeList();
    }

    /**
     * Sends the current time to the instance of the master.
     *
     * @param time the time of day
     * @param rate the clock rate
     */
    private void sendSystemClock(int time, int rate) {
        Node root = nodeRegistry.getNodeTree().getRoot();
        if (root != null) {
            // Hour gets bit 7 and day gets bit 6; the rate is capped at 63 and gets the top two
            // bits, so a rate of 100 becomes 0xff and a stopped clock with rate 0 becomes 0xc0.
            int minute  = Clock.minuteOf(time);
            int hour = Clock.hourOf(time) | 0x80;
            int day = Clock.dayOf(time).getValue() | 0x40;
            rate = 0xc0 | Math.min(rate, 63);
            root.sendCommand(MessageType.SYS_CLOCK, minute, hour, day, rate);
        }
    }

    private void handleBoosterDiagnostics(Message message) {
        Node node = nodeRegistry.findNode(message);
        if (node == null) {
            log23.info("Booster diagnostics event from unknown node " + message);
            return;
        }
        // The payload is a list of (type, raw) byte pairs; with 5 payload bytes there are 2 pairs
        // and the last byte is ignored.
        int count = message.payloadLength() >> 1;
        ChannelValue[] info = new ChannelValue[count];
        int ptr = 0;
        // Kinds that are not reported stay NaN in the reading.
        float voltage = Float.NaN;
        float current = Float.NaN;
        float temperature = Float.NaN;
        for (int idx = 0; idx < count; ++idx) {
            int type = message.getByteAt(ptr++);
            int raw = message.getByteAt(ptr++);
            // Types 0, 1 and 2 are decoded as current, voltage and temperature; any other type is
            // kept as its raw value.
            switch (type) {
                case 0:
                    current = FeedbackMath.decodeCurrent(raw);
                    info[idx] = new ChannelValue(type, current);
                    break;

                case 1:
                    voltage = FeedbackMath.decodeVoltage(raw);
                    info[idx] = new ChannelValue(type, voltage);
                    break;

                case 2:
                    temperature = FeedbackMath.decodeTemperature(raw);
                    info[idx] = new ChannelValue(type, temperature);
                    break;

                default:
                    info[idx] = new ChannelValue(type, raw);
                    break;
            }
        }
        // The diagnostics are always sent as a device event, but the blocks get the reading only
        // when boosters are present.
        ElementId elementId = node.option(DeviceCategory.BOOSTER);
        DeviceInfo station = DeviceInfo.createWith(elementId, info);
        sendGameEvent(DeviceGroup.createUnnamed(station));
        if (hasBoosters()) {
            PowerReading reading = PowerReading.of(voltage, current, temperature);
            Iterator<Block2> iterator = getNodeRegistry().getByReference(elementId).iterator();
            while (iterator.hasNext()) {
                iterator.next().setReading(reading);
            }
        }
    }

    private void handleBoosterFeedback(Message message) {
        Node node = nodeRegistry.findNode(message);
        if (node == null) {
            log23.info("Feedback event from unknown node " + message);
            return;
        }
        // Codes below 128 are off states and codes from 128 up are on states, as the log texts
        // show.
        int state = message.getByteAt(0);
        ElementId elementId = node.option(DeviceCategory.BOOSTER);
        AbstractSet<Block2> boosters = getNodeRegistry().getByReference(elementId);
        // Without any block bound to this booster nothing happens at all, not even logging.
        if (!boosters.isEmpty()) {
            final BoosterStatus newState = FeedbackMath.accessoryState(state);
            for (Block2 booster : boosters) {
                setNodeState(booster, newState);
            }
            switch (state) {
                case 0:
                    log23.config("Booster off manually");
                    break;

                case 1:
                    log23.config("Booster off short circuit");
                    break;

                case 2:
                    log23.config("Booster off overheat");
                    break;

                case 3:
                    log23.config("Booster off no power");
                    break;

                case 4:
                    log23.config("Booster off, on requested");
                    // Code 4 resets the layout.
                    getLayout().reset();
                    break;

                case 5:
                    log23.config("Booster off, local press");
                    break;

                case 6:
                    log23.config("Booster off, no input");
                    break;

                case 128:
                    log23.config("Booster on");
                    break;

                case 129:
                    log23.config("Booster on, current limit reached");
                    break;

                case 130:
                    log23.config("Booster on, temp limit reached");
                    break;

                case 131:
                    log23.config("Booster on, off requested");
                    // Code 131 stops the layout.
                    getLayout().stop();
                    break;

                case 132:
                    log23.config("Booster on, local press");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Without rolling stock bound to the input, the node's input address mapping is used, and only
     * a positive address is set. Bound items get a timed value stamped now: multi-bit items
     * receive the raw state, all others the flag state != 0.
     */
    private void handleInputKey(Node node, int port, int state) {
        ElementId elementId = node.option(DeviceCategory.INPUT, port);
        AbstractSet<RollingStock> blocks = getCommandQueue().getByReference(elementId);
        if (blocks.isEmpty()) {
            FeedbackNode infos = node.getFeedbackNode();
            if (infos != null) {
                int address = infos.inputAddress(port);
                if (address > 0) {
                    setFunctionState(address, state != 0);
                }
            }
        } else {
            for (RollingStock train : blocks) {
                TimedValue value = train.getType().isMultiBit()
                        ? TimedValue.fromValueNow(state)
                        : TimedValue.fromFlagNow(state != 0);
                applyCommandTimed(train, value);
            }
        }
    }

    /** This method counts the found nodes below the specified node. */
    private int countRetrievedNodes(Node parent) {
        // A node without a child table counts as having no children.
        NodeTable children = parent.getTable();
        if (children == null) {
            return 0;
        }
        int nodeCount = 0;
        NodeTree treeMapper = nodeRegistry.getNodeTree();
        NodePath parentAddress = parent.getPath();
        DequeList<Node> hubNodes = DequeList.empty();
        for (Node node : children) {
            // addNode returns true only for nodes new to the tree; only those are initialized and
            // counted.
            boolean initialized = treeMapper.addNode(node);
            if (initialized) {
                node.initialize();
                // Hubs whose path differs from the parent are visited after the loop, so the whole
                // child table is in the tree before the recursion goes a level deeper; the result
                // includes all descendants found.
                if (node.getId().hasFlag128()) {
                    NodePath address = node.getPath();
                    if (!parentAddress.equals(address)) {
                        hubNodes.add(node);
                    }
                }
                ++nodeCount;
            }
        }
        for (Node node : hubNodes) {
            nodeCount += countRetrievedNodes(node);
        }
        return nodeCount;
    }

    private void handleCvEvent(Message message) {
        Node node = nodeRegistry.findNode(message);
        if (node == null) {
            log23.info("CV event from unknown node " + message);
            return;
        }
        // Bytes 0-1 hold the address with 2 type bits on top, bytes 2-3 the CV index and byte 4
        // the value.
        int pack = message.getVidAt(0);
        int data = message.getVidAt(2);
        int payload = message.getByteAt(4);
        int address = pack & 0x3fff;
        int rawAddress = pack >>> 14 & 0x3;
        // The wire CV index starts at 0, matching the decrement in sendCvAccess.
        int cv = data + 1;
        switch (rawAddress) {
            // Types 1 and 3 are accessory addresses; the offset is reversed, so wire address 10
            // becomes 7 with zero-based addressing and 11 without.
            case 1:
            case 3:
                setFunctionValue(address - (zeroBasedAddressing ? 3 : -1), cv, payload);
                break;

            default:
                // Other types are passed on as decoder CV values through the three-argument
                // broadcastState.
                broadcastState(address, cv, payload);
                break;
        }
    }

    private void handleAccessoryMessage(Message message) {
        int vid = message.getVidAt(0);
        int action = message.getByteAt(2);
        // Bit 7 selects function mode, bit 5 is the forward flag and the low 5 bits are the state.
        boolean mode = (action & 0x80) != 0;
        boolean forward = (action & 0x20) != 0;
        int state = action & 0x1f;
        if (mode) {
            // In function mode the address is the wire value plus 1 unless zero-based addressing
            // is set.
            int functionAddress = !zeroBasedAddressing ? vid + 1 : vid;
            writeFunctionsForCollection(getVehiclesAt(functionAddress), functionAddress, state, forward);
        } else {
            vid -= zeroBasedAddressing ? 3 : -1;
            boolean green = state > 0;
            // Without inversion a state above 0 gives GREEN and 0 gives RED; inversion swaps both
            // results.
            final AccessoryState3 aspect = invertedOutputs == green ? AccessoryState3.RED : AccessoryState3.GREEN;
            applyAccessoryAspect(vid, aspect, DecoderProtocol.DEFAULT, forward, null);
        }
    }

    private void handleDriveEvent(Message message) {
        int vid = message.getVidAt(0);
        ImmutableSet<? extends Locomotive> items = getVehiclesAt(vid);
        if (items.isEmpty()) {
            return;
        }
        // Byte 3 is the mask of present fields; bit 0 means speed is present.
        int master = message.getByteAt(3);
        if ((master & 0x01) != 0) {
            // SPEED field exists
            int speedInfo = message.getByteAt(2);
            int speedShared = message.getByteAt(4);
            // The low nibble of byte 2 gives the speed format and the low 7 bits of byte 4 the
            // speed; bit 7 of byte 4 set means forward.
            int speedStep = FeedbackMath.slotCount(speedInfo & 0xf, speedShared & 0x7f);
            Direction direction = (speedShared & 0x80) != 0
                    ? Direction.FORWARD : Direction.BACKWARD;
            for (Locomotive item : items) {
                Address address = item.getAssignment();
                if (address.contains(vid)) {
                    setItemValueMode(item, speedStep, direction);
                }
            }
        }
        // Bits 1 to 5 select function groups; all five together mean a full status from byte 5 on.
        int mask = master & 0x3e;
        if (mask != 0) {
            if (mask == 0x3e) {
                // fullStatus
                int states = message.getHighByteAt(5);
                // The full status is reordered: bit 4 moves to bit 0, bits 0-3 move up by one and
                // bits 8 and above move down by 3. For example 0x10 gives 0x01, 0x01 gives 0x02
                // and 0x100 gives 0x20.
                int allStates = (states & 0xffffff00) >>> 3
                        | (states & 0x0000000f) << 1
                        | (states & 0x00000010) >>> 4;
                writeFunctionsForAll(items, vid, allStates);
            } else {
                if ((mask & 0x2) != 0) {
                    int state5 = message.getByteAt(5);
                    // Byte 5 gets the same reordering of its low 5 bits and is applied only to
                    // items whose address holds this vid.
                    int extended = (state5 & 0x0f) << 1 | (state5 & 0x10) >>> 4;
                    for (Locomotive item : items) {
                        if (item.getAssignment().contains(vid)) {
                            writeFunctionsAt(item, extended, 5, 0);
                        }
                    }
                }
                int group = mask & 0xc;
                if (group != 0) {
                    int state6 = message.getByteAt(6);
                    final long newStates;
                    int total, offset;
                    // Both bits set give all 8 bits of byte 6 from function 5; only bit 2 gives
                    // the low nibble at 5; only bit 3 gives the high nibble at 9.
                    switch (group) {
                        case 0xc:
                            newStates = state6;
                            total = 8;
                            offset = 5;
                            break;

                        default:
                            if ((mask & 0x4) == 0x4) {
                                newStates = state6 & 0xf;
                                total = 4;
                                offset = 5;
                            } else {
                                newStates = (state6 >>> 4) & 0xf;
                                total = 4;
                                offset = 9;
                            }
                            break;
                    }
                    writeFunctionsForAllRange(items, vid, newStates, total, offset);
                }
                if ((mask & 0x10) != 0) {
                    int state7 = message.getByteAt(7);
                    // Bits 4 and 5 carry bytes 7 and 8 for functions from 13 and from 21.
                    writeFunctionsForAllRange(items, vid, state7 & 0xff, 8, 13);
                }
                if ((mask & 0x20) != 0) {
                    int state8 = message.getByteAt(8);
                    writeFunctionsForAllRange(items, vid, state8 & 0xff, 8, 21);
                }
            }
        }
    }

    private void setAccessoryOutput(Controller accessory, StateValue state) {
        ElementId elementId = accessory.getId();
        // An accessory without a valid id is not sent to any device; the state is applied
        // directly.
        if (elementId.isValid()) {
            Node node = getNodeFor(elementId);
            if (node == null) {
                if (log23.isLoggable(Level.WARNING)) {
                    log23.warning("Accessory '" + accessory.getName() + "' has an unknown ID " + elementId);
                }
            } else {
                int port = node.indexOf(elementId);
                AccessoryStateTask task = new AccessoryStateTask(this, accessory, state, node, port);
                if (accessoryQueue3 != null) {
                    // The queue index comes from the last path element of the node, so all tasks
                    // for one node keep their order on one queue.
                    final int threadIndex = node.getPath().getLast() % accessoryQueueCount;
                    accessoryQueue3.post(threadIndex, task);
                } else {
                    commandExecutor.execute(task);
                }
            }
        } else {
            getControllers().removeTrain(accessory, state);
        }
    }

    private void handleStateChanged(Message message) {
        SystemState state = SystemState.fromValue(message.getByteAt(0));
        applyNetState(state);
        if (log23.isLoggable(Level.CONFIG)) {
            log23.config("State changed to " + state);
        }
    }

    private void setOutputValue(Controller accessory, StateValue state) {
        // Only lights are handled; the casts expect a Signal2 with an AccessoryState2.
        switch (accessory.getItemType()) {
            case LIGHT:
                setLightOutput((Signal2) accessory, (AccessoryState2) state);
                break;

            default:
                log23.config("Cannot set output of accessory " + accessory.getName());
                break;
        }
    }

    private void handleFeatureSet(Message message) {
        Node node = nodeRegistry.findNode(message);
        if (node == null) {
            log23.info("Feature set from unknown node " + message);
            return;
        }
        CalnevanAttribute attribute = CalnevanAttribute.fromCode(message.getByteAt(0));
        // Attribute codes that are not known are ignored.
        if (attribute.isNone()) {
            return;
        }
        int value = message.getByteAt(1);
        node.setFeature(attribute, value);
    }

    private void handleFeedbackAddress(Message message) {
        Node node = nodeRegistry.findNode(message);
        if (node == null) {
            log23.info("Feedback address event from unknown node " + message);
            return;
        }
        boolean addressAndDirection = node.getFeatures().isActive(CalnevanAttribute.BM_ADDR_AND_DIR);
        Occupancy occupancy = null;
        LocationRef lastTrain = null;
        // Address words are read from the end towards byte 1 in steps of 2; with 5 payload bytes
        // the reads are at 3 and then at 1. Each word is combined with the previous result, so the
        // word right after the port byte is the last one applied.
        for (int ptr = message.payloadLength() - 2; ptr > 0; ptr -= 2) {
            int raw = message.getVidAt(ptr);
            lastTrain = FeedbackMath.withPolarity(raw, lastTrain, addressAndDirection);
            occupancy = lastTrain;
        }
        int port = message.getByteAt(0);
        // A message holding only the port means no occupancy.
        if (occupancy == null) {
            occupancy = Occupancy.none();
        }
        ElementId elementId = node.option(DeviceCategory.FEEDBACK, port);
        AbstractSet<RollingStock> blocks = getCommandQueue().getByReference(elementId);
        // When no rolling stock is bound, the node's feedback address mapping is used, if it gives
        // a positive address.
        if (blocks.isEmpty()) {
            FeedbackNode infos = node.getFeedbackNode();
            if (infos != null) {
                int address = infos.feedbackAddress(port);
                if (address > 0) {
                    applyToAddress(address, occupancy);
                }
            }
        } else {
            for (RollingStock train : blocks) {
                applyCommand(train, occupancy);
            }
        }
    }

    private void handleDynamicState(Message message) {
        Node node = nodeRegistry.findNode(message);
        if (node == null) {
            log23.info("Feedback dynamic state event from unknown node " + message);
            return;
        }
        // Byte 0 is the port, bytes 1-2 the address with flag bits, byte 3 the kind and byte 4 the
        // state.
        int port = message.getByteAt(0);
        int address = message.getVidAt(1);
        int kind = message.getByteAt(3);
        int state = message.getByteAt(4);
        int vid = address & 0x3fff;
        switch (kind) {
            case 3:
                // The battery level is applied only when bit 14 of the address is clear; the low
                // 14 bits are the vehicle address.
                if ((address & 0x4000) == 0) {
                    NodeId nodeId = node.getId();
                    applyBatteryLevel(nodeId, vid, state);
                }
                if (log23.isLoggable(Level.FINE)) {
                    log23.fine("Battery level " + state + "% for " + vid);
                }
                break;

            default:
                if (log23.isLoggable(Level.FINE)) {
                    log23.fine("Type(" + kind + ") = " + state + " on port " + port);
                }
                break;
        }
    }

    private void handleFeedbackFree(Message message) {
        Node node = nodeRegistry.findNode(message);
        if (node == null) {
            log23.info("Feedback free event from unknown node " + message);
            return;
        }
        int port = message.getByteAt(0);
        ElementId elementId = node.option(DeviceCategory.FEEDBACK, port);
        AbstractSet<RollingStock> blocks = getCommandQueue().getByReference(elementId);
        Occupancy occupancy = Occupancy.none();
        // Bound items are set free with a timestamp taken now; without bound items the mapped
        // feedback address gets a free state with no occupancy.
        if (!blocks.isEmpty()) {
            TimedValue value = TimedValue.fromFlagNow(false);
            for (RollingStock train : blocks) {
                applyCommandTimed(train, value);
                // The group is set to no occupancy only when it holds one.
                if (!train.getGroup().isNone()) {
                    applyCommand(train, occupancy);
                }
            }
        } else {
            FeedbackNode infos = node.getFeedbackNode();
            if (infos != null) {
                int address = infos.feedbackAddress(port);
                if (address > 0) {
                    applyToOutput(address, false, occupancy);
                }
            }
        }
        // With the node's acknowledge option on, the port is mirrored back; I/O failures go to
        // handleIOException and do not reach the caller.
        if (node.hasSecAckOn()) {
            try {
                node.sendCommand(MessageType.BM_MIRROR_FREE, port);
            } catch (Exception ex) {
                if (!(ex instanceof IOException)) {
                    throw ex;
                }
                handleIOException((IOException) ex);
            }
        }
    }

    private void handleFeedbackOccupied(Message message) {
        Node node = nodeRegistry.findNode(message);
        if (node == null) {
            log23.info("Feedback occupied event from unknown node " + message);
            return;
        }
        int port = message.getByteAt(0);
        ElementId elementId = node.option(DeviceCategory.FEEDBACK, port);
        AbstractSet<RollingStock> blocks = getCommandQueue().getByReference(elementId);
        // Unlike the free case, no group occupancy is touched here, and the fallback marks the
        // mapped address as set.
        if (!blocks.isEmpty()) {
            TimedValue value = TimedValue.fromFlagNow(true);
            for (RollingStock train : blocks) {
                applyCommandTimed(train, value);
            }
        } else {
            FeedbackNode infos = node.getFeedbackNode();
            if (infos != null) {
                int address = infos.feedbackAddress(port);
                if (address > 0) {
                    setFunctionState(address, true);
                }
            }
        }
        if (node.hasSecAckOn()) {
            try {
                node.sendCommand(MessageType.BM_MIRROR_OCC, port);
            } catch (Exception ex) {
                if (!(ex instanceof IOException)) {
                    throw ex;
                }
                handleIOException((IOException) ex);
            }
        }
    }

    private void handleFeedbackPosition(Message message) {
        Node node = nodeRegistry.findNode(message);
        if (node == null) {
            log23.info("Feedback position event from unknown node " + message);
            return;
        }
        // Bytes 0-1 hold the address with 2 type bits, byte 2 the flags and bytes 3-4 the port.
        int pack = message.getVidAt(0);
        int flags = message.getByteAt(2);
        int port = message.getVidAt(3);
        int address = pack & 0x3fff;
        int rawAddress = pack >>> 14 & 0x3;
        // Only reports with no flags and an even type are applied.
        if (flags == 0 && (rawAddress & 1) == 0) {
            ElementId elementId = node.option(DeviceCategory.POSITION, port);
            AbstractSet<RollingStock> blocks = getCommandQueue().getByReference(elementId);
            if (!blocks.isEmpty()) {
                final ControlInterface device = getLayout();
                AbstractSet<TrackBlock> sections = getTrackItemStore().getBlock(device).getQueue(address);
                for (RollingStock train : blocks) {
                    // Only items whose device is this layout are moved, to every section found at
                    // the address.
                    if (DeviceNames.getDevice(train) == device) {
                        for (TrackBlock section : sections) {
                            getCommandQueue().update(train, CarTarget.ofFlagged(section));
                        }
                    }
                }
            }
        }
        // The whole message is mirrored whenever the option is on, whether or not a position was
        // applied.
        if (node.hasPositionSecAck()) {
            try {
                node.sendCommand(MessageType.BM_MIRROR_POSITION, message.getValues());
            } catch (Exception ex) {
                if (!(ex instanceof IOException)) {
                    throw ex;
                }
                handleIOException((IOException) ex);
            }
        }
    }

    private void handleFeedbackMultipleBlocks(Message message) {
        Node node = nodeRegistry.findNode(message);
        if (node == null) {
            log23.info("Feedbacks event from unknown node " + message);
            return;
        }
        int base = message.getByteAt(0);
        int counter = message.getByteAt(1);
        // Base and count are in bits and must be multiples of 8. For example base 16 and count 24
        // give 3 data bytes covering addresses 16 to 39, and bit 0 of byte 2 is address 16.
        if ((base & 0x7) != 0 || (counter & 0x7) != 0) {
            if (log23.isLoggable(Level.WARNING)) {
                log23.warning("Wrong base and/or count in feedback message " + message);
            }
            return;
        }
        int byteCount = counter >>> 3;
        FeedbackNode infos = node.getFeedbackNode();
        // One timestamp is shared by every port in the message, and each of the two timed values
        // is created at most once.
        long now = System.currentTimeMillis();
        Occupancy occupancy = Occupancy.none();
        TimedValue freeValue = null;
        TimedValue busyValue = null;

        for (int i = 0, address = base; i < byteCount; i++) {
            int range = message.getByteAt(i + 2);
            for (int index = 0; index < 8; ++index, ++address) {
                long mask = (1L << index);
                boolean state = (mask & range) != 0;
                ElementId elementId = node.option(DeviceCategory.FEEDBACK, address);
                AbstractSet<RollingStock> blocks = getCommandQueue().getByReference(elementId);
                if (!blocks.isEmpty()) {
                    TimedValue timeValue;
                    if (state) {
                        if (busyValue == null) {
                            busyValue = TimedValue.fromFlagAt(true, now);
                        }
                        timeValue = busyValue;
                    } else {
                        if (freeValue == null) {
                            freeValue = TimedValue.fromFlagAt(false, now);
                        }
                        timeValue = freeValue;
                    }
                    for (RollingStock train : blocks) {
                        applyCommandTimed(train, timeValue);
                        // The identity check tells the free value from the busy one; only freed
                        // items with a group get their occupancy cleared.
                        if (timeValue == freeValue) {
                            if (!train.getGroup().isNone()) {
                                applyCommand(train, occupancy);
                            }
                        }
                    }
                } else if (infos != null) {
                    int compAddress = infos.feedbackAddress(address);
                    if (compAddress > 0) {
                        applyToOutput(compAddress, state, occupancy);
                    }
                }
            }
        }
        // The mirror repeats base, count and the data bytes unchanged.
        if (node.hasSecAckOn()) {
            int total = byteCount + 2;
            int[] data = new int[total];
            data[0] = base;
            data[1] = counter;
            for (int i = 2; i < total; ++i) {
                data[i] = message.getByteAt(i);
            }
            try {
                node.sendCommand(MessageType.BM_MIRROR_MULTIPLE, data);
            } catch (Exception ex) {
                if (!(ex instanceof IOException)) {
                    throw ex;
                }
                handleIOException((IOException) ex);
            }
        }
    }

    private void handleIdentify(Message message) {
        Node node = nodeRegistry.findNode(message);
        if (node == null) {
            log23.info("Identify event from unknown node " + message);
            return;
        }
        NodeId nodeId = node.getId();
        boolean state = message.getByteAt(0) != 0;
        // The node's own id is passed to the layout with the requested state.
        getLayout().removeAddress(nodeId.toPacket(), state);
        if (log23.isLoggable(Level.INFO)) {
            log23.info("Identify (" + state + "): " + nodeId);
        }
    }

    private void handleKeyEvent(Message message) {
        Node node = nodeRegistry.findNode(message);
        if (node == null) {
            log23.info("Key event from unknown node " + message);
            return;
        }
        // Byte 0 is the port and byte 1 the key state.
        int port = message.getByteAt(0);
        int action = message.getByteAt(1);
        handleInputKey(node, port, action);
    }

    private void handleNewNode(Message message) {
        Node node = nodeRegistry.findNode(message);
        if (node == null) {
            log23.info("New node event from unknown node " + message);
            return;
        }
        int action = message.getByteAt(0);
        int index = message.getByteAt(1);
        NodeId nodeId = NodeId.readFrom(message, 2);
        // The change is confirmed first, even when the node is already known.
        sendNodeChangedAck(node, action, index, nodeId);
        NodeTree treeMapper = nodeRegistry.getNodeTree();
        Node created = treeMapper.getNode(nodeId);
        // An unknown node is created as child at the given index of the sender's path and added to
        // the sender's table and to the tree; only a node that addNode reports as new is scheduled
        // for processing on the executor.
        if (created == null) {
            NodePath address = node.getPath();
            NodePath childAddress = address.child(index);
            created = new Node(nodeId, childAddress, nodeRegistry);
            node.updateTable(created);
            boolean initialized = treeMapper.addNode(created);
            if (initialized) {
                ReceiveTask task = new ReceiveTask(this, created);
                commandExecutor.execute(task);
            }
        } else {
            // A known node leads to a table reload when the reported version is newer.
            queueStatusRequest(node, action);
        }
    }

    private void handleNodeLost(Message message) {
        Node node = nodeRegistry.findNode(message);
        if (node == null) {
            log23.info("Node lost event from unknown node " + message);
            return;
        }
        int action = message.getByteAt(0);
        int index = message.getByteAt(1);
        NodeId nodeId = NodeId.readFrom(message, 2);
        // The node is removed from the parent table and the tree, and its watchdog entry is
        // dropped, before the confirmation is sent and the device lists are rebuilt.
        node.updateTable(nodeId);
        NodeTree treeMapper = nodeRegistry.getNodeTree();
        treeMapper.removeNode(nodeId);
        if (nodeId.hasFlag16()) {
            watchdog.removeFor(nodeId);
        }
        sendNodeChangedAck(node, action, index, nodeId);
        refreshNodeList();
    }

    private void handleLcStatus(Message message) {
        Node node = nodeRegistry.findNode(message);
        if (node == null) {
            log23.info("Key event from unknown node " + message);
            return;
        }
        Features features = node.getFeatures();
        int hubRange = features.valueOr(CalnevanAttribute.CTRL_PORT_FLAT_MODEL, 0)
                + (features.valueOr(CalnevanAttribute.CTRL_PORT_FLAT_MODEL_EXTENDED, 0) << 8);
        int action = message.getByteAt(2);
        int port;
        // With flat numbering the port is read from bytes 0-1; otherwise byte 0 must be 0xf and
        // byte 1 is the port, and any other message is ignored.
        if (hubRange > 0) {
            port = message.getVidAt(0);
        } else if (message.getByteAt(0) == 0xf) {
            port = message.getByteAt(1);
        } else {
            return;
        }
        handleInputKey(node, port, action);
    }

    private void handleStringEvent(Message message) {
        Node node = nodeRegistry.findNode(message);
        if (node == null) {
            log23.info("Feature set from unknown node " + message);
            return;
        }
        int space = message.getByteAt(1);
        final String token = message.readString(2);
        // Namespaces 0 and 1 both set the node name; others are ignored.
        switch (space) {
            case 0:
                node.setName(token);
                break;

            case 1:
                node.setName(token);
                break;

            default:
                break;
        }
    }

    @Override
    public void flush() throws IOException {
        // While the layout is running, GO is sent to the boosters instead of the base flush.
        if (getLayout().getState().isGo()) {
            broadcastState(SystemState.GO);
        } else {
            super.flush();
        }
    }

    @Override
    protected void initializeDevices() throws IOException {
        // The receiver is closed before the relay.
        Connection server = receiver;
        if (server != null) {
            server.close();
        }
        nodeRegistry.closeOnce();
    }

    @Override
    protected void initLocomotives() throws IOException {
        // Pending input is dropped before the node tree is rebuilt.
        nodeRegistry.flushInput();
        initializeNode();
    }

    @Override
    protected void initFeedbacks() throws IOException {
        readAllNodeInfo();
        log23.fine("All feedbacks have been read");
    }

    @Override
    protected void afterStart() {
        super.afterStart();
        // Booster states are queried and the clock listener is added before the clock is sent
        // once; a receiver that fails to start is only logged.
        updateBoosterStates();
        eventBus.addTickListener(busListener);
        updateClock();
        Connection server = receiver;
        if (server != null) {
            try {
                server.start();
            } catch (IOException ex) {
                log23.config("CalneVan receiver could not be started: " + ex.getMessage());
            }
        }
    }

    @Override
    protected void clearQueue() {
        // The clock listener goes first so no further ticks arrive, then the accessory queues, the
        // watchdog and the executor are stopped before the base class.
        eventBus.removeTickListener(busListener);
        if (accessoryQueue3 != null) {
            accessoryQueue3.shutdown();
        }
        watchdog.stop();
        commandExecutor.shutdown();
        super.clearQueue();
    }

    /** Reads all relevant data from all nodes. */
    public void readAllNodeInfo() throws IOException {
        // Any I/O failure from one node ends the loop and reaches the caller.
        Iterator<Node> iterator = nodeRegistry.getNodeTree().getFeedbackNodes().iterator();
        while (iterator.hasNext()) {
            queryNodeDetails(iterator.next());
        }
    }

    /**
     * Notifies all waiting threads.
     */
    final void notifyAccessories() {
        // Waiters exist only when the queue group is enabled; the same monitor is used as in
        // waitFor.
        if (accessoryQueue3 != null) {
            synchronized (this) {
                notifyAll();
            }
        }
    }

    void updateClock() {
        // The current clock time is sent with each update.
        final int time = eventBus.getTime();
        // Rate 0 while the clock is stopped.
        final int rate = !eventBus.isRunning() ? 0 : eventBus.getTimeConfig().getFactor();
        sendSystemClock(time, rate);
    }

    /**
     * Sends a CV programming request on the main track to the command station.
     *
     * @param node         the receiving node
     * @param manufacturer the manufacturer of the decoder
     * @param address      the decoder address
     * @param action       CV bit/byte access and write
     * @param cv           the CV number
     * @param offset       the value
     * @return the returned value or 0 if there was no answer
     */
    public final int sendCvAccess(
            Node node, Manufacturer manufacturer, int address,
            MemoryAccess action, int cv, int offset) {
        // Without a node nothing is sent and 0 is returned.
        if (node != null) {
            // The CV number is sent 0-based, so CV 29 goes out as 28.
            cv--;
            // Thirteen bytes, each value least significant byte first: 4 address bytes, the
            // manufacturer, the action code, 3 CV bytes and 4 value bytes.
            final int[] data = {
                    address >> 0 & 255, address >> 8 & 255, address >> 16 & 255, address >> 24 & 255,
                    manufacturer.getValue(), action.getCode(),
                    cv >> 0 & 255, cv >> 8 & 255, cv >> 16 & 255,
                    offset >> 0 & 255,  offset >> 8 & 255, offset >> 16 & 255, offset >> 24 & 255};
            Message answer = node.request(MessageType.CS_POM, data);
            if (answer != null) {
                // Byte 5 of the reply is returned as the value.
                return answer.getByteAt(5);
            }
        }
        return 0;
    }

    @Override
    protected final int getSpeedStepLimit(ProtocolAddress item, int speed) {
        int portCount = FeedbackMath.portKind(item.getNumber());
        return FeedbackMath.slotCount(portCount, speed);
    }

    @Override
    protected final Outcome writeAccessory(AddressedEntry state, boolean isActive) {
        // Without a target node the command fails at once.
        Node node = state.getTarget();
        if (node == null) {
            return Outcome.FAILED;
        }
        // Index 5 becomes wire address 8 with zero-based addressing and 4 without; h0 is the low
        // byte and h1 the high byte.
        int h = zeroBasedAddressing ? state.getIndex() + 3 : state.getIndex() - 1;
        int h1 = (h >>>  8) & 255;
        int h0 = (h >>>  0) & 255;
        int p1 = state.getFlags();
        // Bit 5 of the flags carries the active state and is set or cleared each time.
        if (isActive) {
            p1 |= 0x20;
        } else {
            p1 &= 0xdf;
        }
        int payload = state.getTimeout();
        return sendAccessoryCommand(node, h0, h1, p1, payload);
    }

    @Override
    protected final AddressedEntry createAccessoryState(
            Address2 address, int turnDuration, Controller applicant) {
        AccessoryState3 state = address.getDirection();
        // Below 12700 ms the duration is sent in 100 ms units, so 1500 gives 15; above that in
        // seconds with bit 7, so 20000 gives 0x94.
        int p1 = turnDuration < 12700
                ? Math.round(turnDuration / 100f)
                : Math.round(turnDuration / 1000f) | 0x80;
        // With inverted outputs red counts as green.
        boolean greenState = invertedOutputs ? state.isRed() : state.isGreen();
        int p2 = greenState ? 1 : 0;
        int timeout = p1;
        // The node falls back to the first booster node when the applicant's id names none.
        Node target = findNodeFor(applicant.getId());
        return new AddressedEntry(target, address.getNumber(), p2, timeout);
    }

    @Override
    public void setTimeout(int timeoutMillis) {
        // nothing to do
    }

    /**
     * Waits for a given time span.
     *
     * @param millis the time span in milliseconds
     */
    final synchronized void waitFor(long millis) {
        // Waiting releases this object's monitor, so notifyAccessories can wake the caller before
        // the time runs out.
        try {
            wait(millis);
        } catch (InterruptedException ex) {
            // The interrupt status is restored rather than dropped.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Broadcasts this state to all boosters.
     *
     * @param state the state to broadcast
     */
    public final void broadcastState(final SystemState state) {
        // The state is sent to each booster node in list order; each node that confirms it sets
        // the bit of its position in the mask.
        Iterator<Node> iterator = boosterNodes.iterator();
        int index = 0, mask = 0;
        while (iterator.hasNext()) {
            Message answer = iterator.next().request(MessageType.CS_SET_STATE, state.getValue());
            if (answer != null) {
                SystemState nowState = SystemState.fromValue(answer.getByteAt(0));
                if (state == nowState) {
                    mask |= 1 << index;
                } else if (log23.isLoggable(Level.WARNING)) {
                    log23.warning("State received (" + nowState + ") is not equal to send state " + state);
                }
            }
            ++index;
        }
        // The local power state changes only when at least one node confirmed; with no booster
        // nodes, or no confirming reply, nothing is applied.
        if (mask != 0) {
            applyNetState(state);
        }
    }

    /**
     * Processes a received message.
     *
     * @param message the received message
     */
    final void handleMessage(Message message) {
        MessageType type = message.getType();
        switch (type) {
            case ACCESSORY_NOTIFY:
            case ACCESSORY_STATE:
                handleAccessoryStateEvent(message);
                break;

            case BM_ADDRESS:
                handleFeedbackAddress(message);
                break;

            case BM_CV:
                handleCvEvent(message);
                break;

            case BM_DYN_STATE:
                handleDynamicState(message);
                break;

            case BM_MULTIPLE:
                handleFeedbackMultipleBlocks(message);
                break;

            case BM_FREE:
                handleFeedbackFree(message);
                break;

            case BM_OCC:
                handleFeedbackOccupied(message);
                break;

            case BM_POSITION:
                handleFeedbackPosition(message);
                break;

            case BOOST_DIAGNOSTIC:
                handleBoosterDiagnostics(message);
                break;

            case BOOST_STAT:
                handleBoosterFeedback(message);
                break;

            case CS_ACCESSORY:
            case CS_ACCESSORY_MANUAL:
                handleAccessoryMessage(message);
                break;

            case CS_DRIVE:
            case CS_DRIVE_MANUAL:
                handleDriveEvent(message);
                break;

            case CS_STATE:
                handleStateChanged(message);
                break;

            case LC_KEY:
                handleKeyEvent(message);
                break;

            case LC_STAT:
                handleLcStatus(message);
                break;

            case NODE_LOST:
                handleNodeLost(message);
                break;

            case NODE_NEW:
                handleNewNode(message);
                break;

            case FEATURE:
                handleFeatureSet(message);
                break;

            case STRING:
                handleStringEvent(message);
                break;

            case SYS_IDENTIFY_STATE:
                handleIdentify(message);
                break;

            default:
                if (log23.isLoggable(Level.FINE)) {
                    log23.fine("Event:" + message);
                }
                break;
        }
        // Every message, handled or not, is passed on to the receiver once its handler has run.
        MessageListener sink = receiver;
        if (sink != null) {
            sink.broadcast(message);
        }
    }

    /**
     * Runs the full bring-up of one node: enable, initialize, read children of a hub, query
     * feedback, then disable.
     */
    final void processNode(Node node) {
        try {
            node.enable();
            node.initialize();
            if (node.getId().hasFlag128()) {
                countRetrievedNodes(node);
            }
            FeedbackNode feedbacks = node.getFeedbackNode();
            if (feedbacks != null) {
                queryNodeDetails(node);
            }
            node.disable();
        } catch (IOException ex) {
            // I/O failures are handled here, and the finally block rebuilds the device lists in
            // every case.
            handleIOException(ex);
        } finally {
            refreshNodeList();
        }
    }

    /**
     * Requests the value of specific CV byte.
     *
     * @param cv the related node
     * @param address the decoder address
     * @param value the CV number
     */
    public final void readCvByte(Node cv, int address, int value) {
        // The value parameter is sent as the CV number, with 0 as data.
        sendCvAccess(cv, Manufacturer.NONE, address, MemoryAccess.READ_BYTE, value, 0);
    }

    /**
     * Writes a value to specific CV byte.
     *
     * @param cv the related node
     * @param address the decoder address
     * @param value the CV number
     * @param data the value to write
     */
    public final void writeCvByte(Node cv, int address, int value, int data) {
        sendCvAccess(cv, Manufacturer.NONE, address, MemoryAccess.WRITE_BYTE, value, data);
    }

    /**
     * Writes a value to specific CV bit.
     *
     * @param cv the related node
     * @param address the decoder address
     * @param value the CV number
     * @param pos the bit position (0..7)
     * @param data the value to write
     */
    public final void writeCvBit(Node cv, int address, int value, int pos, boolean data) {
        // The action byte is 0xf0 plus the bit position, with bit 3 holding the value; position 5
        // with true gives 0xfd.
        int action = 0xf0 | (pos & 0x7);
        if (data) {
            action |= 0x8;
        }
        sendCvAccess(cv, Manufacturer.NONE, address, MemoryAccess.WRITE_BIT, value, action);
    }

    public void writeCv(Node node, int address, int mainCv, ConfigurationCommand cmd) {
        // Actions other than these four are ignored.
        switch (cmd.getAction()) {
            case WRITE_BYTE:
                writeCvByte(node, address, mainCv, cmd.getUnsignedValue());
                break;

            case WRITE_BIT:
                writeCvBit(node, address, mainCv, cmd.getShortValue(), cmd.hasFlag());
                break;

            case READ_BYTE:
                readCvByte(node, address, mainCv);
                break;

            case READ_BLOCK:
                readCvBlock(node, address, mainCv);
                break;

            default:
                break;
        }
    }

    /**
     * Sends a state to this device.
     *
     * @param node  the node to send to
     * @param state the state to send
     */
    public final void applyStateTo(Node node, SystemState state) {
        // A null node is ignored.
        if (node == null) {
            return;
        }
        Message answer = node.request(MessageType.CS_SET_STATE, state.getValue());
        if (answer != null) {
            // The state the node reports is applied even when it differs from the request; the
            // mismatch is only logged.
            SystemState newState = SystemState.fromValue(answer.getByteAt(0));
            applyNetState(newState);
            if (state != newState) {
                log23.warning("State received (" + newState + ") is not equal to send state " + state);
            }
        }
    }

    @Override
    public void route(Dispatchable<Message> caller, Message message) {
        // Messages from unknown nodes are only logged.
        Node node = nodeRegistry.findNode(message);
        if (node != null) {
            node.handle(caller, message);
        } else {
            log23.info("Receiver message from unknown node " + message);
        }
    }

    @Override
    public void setAddressState(ElementId address, boolean state) {
        Node node = getNodeFor(address);
        if (node != null) {
            // Identify is switched on with 1 and off with 0.
            node.sendCommand(MessageType.SYS_IDENTIFY, (state ? 1 : 0));
        } else if (log23.isLoggable(Level.WARNING)) {
            log23.warning(address + " is unknown.");
        }
    }

    @Override
    public void sendMessage(Locomotive operation) {
        Node node = findNodeFor(operation.getId());
        if (node != null) {
            Address address = operation.getAssignment();
            // Each address in the chain gets a drive command with group 0 and all other fields 0,
            // so nothing but address and type is sent.
            while (address != null) {
                int enc = encodeAddress(address.getValue());
                int type = FeedbackMath.portKind(operation.getController().getNumber());
                sendDriveCommand(node, enc & 0xff, enc >>> 8 & 0xff, type, 0, 0, 0, 0, 0, 0);
                address = address.getNext();
            }
        }
    }

    @Override
    public void sendRequest(Locomotive operation, TrackPosition config, ConfigurationCommand cmd) throws IOException {
        // Programming-track requests go to handleService; main-track requests are written as CVs.
        if (config.isFirst()) {
            handleService(config.getType(), cmd.getUnsignedValue());
        } else if (config.isMain()) {
            Address address = operation.getAssignment();
            int locoAddress = address != null ? address.getValue() : 0;
            if (locoAddress > 0) {
                Node target = findNodeFor(operation.getId());
                // Bit 14 is cleared from the encoded address; with an address limit of 10, address
                // 50 becomes 0xc032 and then 0x8032.
                int first = encodeAddress(locoAddress) & 0xbfff;
                int second = config.getIndex();
                writeCv(target, first, second, cmd);
            }
        }
    }

    @Override
    public final void sendMessageWithHandler(Locomotive locomotive, BitVector change) throws IOException {
        writeFunctionGroups(locomotive, change);
    }

    @Override
    public void sendPacket(Controller controller) {
        AccessoryDeviceType type = controller.getDeviceType();
        // Only CalneVan accessories are queried; the reply is processed like an accessory event.
        if (type == AccessoryDeviceType.CALNEVAN_ACCESSORY) {
            ElementId elementId = controller.getId();
            Node node = getNodeFor(elementId);
            if (node != null) {
                int port = node.indexOf(elementId);
                Message action = node.request(MessageType.ACCESSORY_GET, port);
                if (action != null) {
                    handleAccessoryEvent(node, action);
                }
            }
        }
    }

    @Override
    public void sendPacketRequest(Controller controller, TrackPosition position, ConfigurationCommand cmd) throws IOException {
        if (position.isFirst()) {
            handleService(position.getType(), cmd.getUnsignedValue());
        } else if (position.isMain()) {
            AddressChain chain = controller.getAddressChain();
            int address = chain != null ? chain.getNumber() : 0;
            if (address > 0) {
                Node target = findNodeFor(controller.getId());
                // The same offset as writeAccessory; for example number 10 without zero-based
                // addressing becomes 9.
                address += zeroBasedAddressing ? 3 : -1;
                int cvAddress = 0;
                // DEFAULT sets bit 14 and ASPECT sets bits 14 and 15, matching types 1 and 3 in
                // handleCvEvent; any other type sends address 0.
                switch (controller.getDeviceType()) {
                    case DEFAULT:
                        cvAddress = address | 0x4000;
                        break;

                    case ASPECT:
                        cvAddress = address | 0xc000;
                        break;

                    default:
                        break;
                }
                writeCv(target, cvAddress, position.getIndex(), cmd);
            }
        }
    }

    @Override
    public void sendPacketWithDataAndRetry(Controller controller, StateValue state, int delay) {
        AccessoryDeviceType type = controller.getDeviceType();
        // Only the two CalneVan types are handled here; all others go to the base class.
        switch (type) {
            case CALNEVAN_ACCESSORY:
                setAccessoryOutput(controller, state);
                break;

            case CALNEVAN_LC_OUTPUT:
                setOutputValue(controller, state);
                break;

            default:
                super.sendPacketWithDataAndRetry(controller, state, delay);
                break;
        }
    }

    @Override
    public void sendConfiguration(Block2 block, BoosterStatus newState) {
        ElementId elementId = block.getId();
        // A booster without a valid id has its state set directly; otherwise BOOST_ON or BOOST_OFF
        // goes to its node.
        if (elementId.isValid()) {
            final Node node = getNodeFor(elementId);
            if (node != null) {
                MessageType signal = newState.isOn() ? MessageType.BOOST_ON : MessageType.BOOST_OFF;
                node.sendCommand(signal, 1);
            } else if (log23.isLoggable(Level.WARNING)) {
                log23.warning("Booster '" + block.getName() + "' has an unknown ID " + elementId);
            }
        } else {
            setNodeState(block, newState);
        }
    }

    @Override
    protected final boolean setSpeedStep(LocSpeedInfo params, int speedStep) throws IOException {
        return setSpeed(params, speedStep);
    }

    @Override
    protected final boolean setFunctionGroup(Locomotive item, int index, BitVector functions, int functionNumber) {
        // The profile holds the bits last sent; each function group is compared with it and only
        // changed groups are marked.
        BitVector profile = item.getSpeedProfile();
        ProtocolAddress.AddressSkipMode skipType = item.getController().getSkipMode();
        int group = 0;
        int[] data = new int[9];
        int bitOffset;
        // In skip-first mode four bits from the function number are sent unchanged in byte 5.
        if (functionNumber > 0 && skipType.isSkipFirst()) {
            int newF1_4 = (int) functions.getBits(functionNumber, 4);
            int oldF1_4 = (int) profile.getBits(functionNumber, 4);
            if (newF1_4 != oldF1_4) {
                data[5] = newF1_4;
                group |= 0x2;
            }
            bitOffset = functionNumber + 4;
        } else {
            int newF0_4 = (int) functions.getBits(functionNumber, 5);
            int oldF0_4 = (int) profile.getBits(functionNumber, 5);
            if (newF0_4 != oldF0_4) {
                // Otherwise five bits are read and, unless the first-last mode applies to a
                // nonzero function number, the lowest bit moves to bit 4; for example 0b00011
                // becomes 0b10001.
                data[5] = functionNumber == 0 || !skipType.isFirstLast()
                        ? newF0_4 >>> 1 | (newF0_4 & 0x1) << 4
                        : newF0_4;
                group |= 0x2;
            }
            bitOffset = functionNumber + 5;
        }
        // F5 .. F12
        int newF5_12 = (int) functions.getBits(bitOffset, 8);
        int oldF5_12 = (int) profile.getBits(bitOffset, 8);
        // The low and high nibbles of byte 6 are marked separately with bits 2 and 3, as
        // handleDriveEvent expects.
        if (newF5_12 != oldF5_12) {
            data[6] = newF5_12;
            if ((newF5_12 & 0xf) != (oldF5_12 & 0xf)) {
                group |= 0x4;
            }
            if ((newF5_12 & 0xf0) != (oldF5_12 & 0xf0)) {
                group |= 0x8;
            }
        }
        // Each later group starts 8 bits further, bytes 7 and 8 with group bits 0x10 and 0x20.
        bitOffset += 8;
        int newF13_20 = (int) functions.getBits(bitOffset, 8);
        int oldF13_20 = (int) profile.getBits(bitOffset, 8);
        if (newF13_20 != oldF13_20) {
            data[7] = newF13_20;
            group |= 0x10;
        }
        bitOffset += 8;
        int newF21_28 = (int) functions.getBits(bitOffset, 8);
        int oldF21_28 = (int) profile.getBits(bitOffset, 8);
        if (newF21_28 != oldF21_28) {
            data[8] = newF21_28;
            group |= 0x20;
        }
        // Nothing is sent and false is returned when no group changed or no node is found; group
        // bit 0 stays clear, so no speed is sent.
        if (group != 0) {
            Node target = findNodeFor(item.getId());
            if (target != null) {
                int enc = encodeAddress(index);
                data[0] = enc & 255;
                data[1] = enc >>> 8 & 255;
                data[2] = FeedbackMath.portKind(item.getController().getNumber());
                data[3] = group;
                return sendDriveCommand(target, data);
            }
        }
        return false;
    }

    @Override
    protected boolean setAccessoryBits(Controller controller, int pnum, int data) {
        Node node = findNodeFor(controller.getId());
        // This mapping differs from writeAccessory: the number is used as-is with zero-based
        // addressing and reduced by 1 otherwise.
        int h = zeroBasedAddressing ? pnum : pnum - 1;
        int h1 = (h >>>  8) & 255;
        int h0 = (h >>>  0) & 255;
        // The low 5 bits of data are sent with the top two bits set; only SUCCEEDED counts as
        // true.
        int p1 = (data & 0x1f) | 0xc0;
        int p2 = 0;
        return sendAccessoryCommand(node, h0, h1, p1, p2) == Outcome.SUCCEEDED;
    }

    @Override
    protected final int calcSpeedSteps(ProtocolAddress item, int speed) {
        int portCount = FeedbackMath.portKind(item.getNumber());
        return FeedbackMath.requiredPorts(portCount, speed);
    }

    /**
     * Finds either the node of the device or the first booster node.
     *
     * @param element the device identification
     */
    public Node findNodeFor(ElementId element) {
        // Falls back to the first booster node, which refreshNodeList places ahead if it drives
        // the bus; null when there are no booster nodes.
        Node node = getNodeFor(element);
        if (node != null) {
            return node;
        }
        ImmutableList2<Node> nodeList = boosterNodes;
        return !nodeList.isEmpty() ? nodeList.first() : null;
    }

    /**
     * Queries the feedback details for a single node.
     *
     * @param node a node.
     */
    public void queryNodeDetails(Node node) throws IOException {
        FeedbackNode feedback = node.getFeedbackNode();
        if (feedback != null) {
            int count = feedback.getFeedbackCount();
            if (count > 0) {
                // The whole range from 0 is requested and the reply is processed like a
                // multiple-block message.
                Message msg = node.request(MessageType.BM_GET_RANGE, new int[]{0, count});
                if (msg != null) {
                    handleFeedbackMultipleBlocks(msg);
                }
                Features features = node.getFeatures();
                // Address detection is requested only when it is both available and switched on.
                if (features.isActive(CalnevanAttribute.BM_ADDR_DETECT_AVAILABLE)
                        && features.isActive(CalnevanAttribute.BM_ADDR_DETECT_ON)) {
                    node.sendCommand(MessageType.BM_ADDR_GET_RANGE, 0, count);
                }
            }
            count = feedback.getInputCount();
            if (count > 0) {
                // From protocol 0.7 on all ports are queried; older nodes get a key query whose
                // reply is not read.
                if (node.getProtocolVersion().isAtLeast(0, 7)) {
                    node.sendCommand(MessageType.LC_PORT_QUERY_ALL, 0, 0x80, 0, 0, 0xff, 0xff);
                } else {
                    node.request(MessageType.LC_KEY_QUERY, count, 0);
                }
            }
        }
    }

    /** Reads a block of CV bytes.
     *
     * @param node a node.
     * @param range the decoder address.
     * @param cv the CV number.
     */
    public final void readCvBlock(Node node, int range, int cv) {
        sendCvAccess(node, Manufacturer.NONE, range, MemoryAccess.READ_BLOCK, cv, 0);
    }

    @Override
    public void cancelMessage(Locomotive operation) {
        // nothing to do
    }

    /**
     * Finds the node which manages this element.
     *
     * @param elementId the element identification
     */
    final Node getNodeFor(ElementId elementId) {
        // An invalid id has no node; otherwise the node id is taken from the packet and looked up
        // in the tree.
        if (elementId.isValid()) {
            NodeId nodeId = NodeId.fromPacket(elementId);
            return nodeRegistry.getNodeTree().getNode(nodeId);
        }
        return null;
    }

    final void powerOnNode(Node node) {
        // Does nothing unless the layout is running.
        if (getLayout().getState().isGo()) {
            try {
                applyStateTo(node, SystemState.GO);
            } catch (Exception ex) {
                if (!(ex instanceof IOException)) {
                    throw ex;
                }
                handleIOException((IOException) ex);
            }
        }
    }

    /**
     * Sends the new value to a single accessory decoder.
     *
     * @param node the receiving node
     * @param address the number of the accessory
     * @param pair the new action or orientation code
     */
    final void setAccessoryValue(Node node, int address, int pair) throws IOException {
        // The reply, if any, is processed like an accessory event.
        Message answer = node.request(MessageType.ACCESSORY_SET, new int[]{address, pair});
        if (answer != null) {
            handleAccessoryEvent(node, answer);
        }
    }

    @Override
    protected final boolean setSpeedSteps(LocSpeedInfo params, int speedStep) {
        Node target = findNodeFor(params.getEventInfo());
        // Without a node the speed is not sent and false is returned.
        if (target == null) {
            return false;
        }
        int enc = encodeAddress(params.getIndex());
        // Group byte 1 means speed only; bit 7 of the speed byte marks forward, so step 10 forward
        // is 0x8a, matching the decoding in handleDriveEvent.
        return sendDriveCommand(target, enc & 255, enc >>> 8 & 255,
                FeedbackMath.portKind(params.getDecoder().getNumber()),
                1, params.isForward() ? speedStep | 0x80 : speedStep, 0, 0, 0, 0);
    }

    @Override
    public void close() throws IOException {
        // The root is enabled before the base class closes the connection.
        Node root = nodeRegistry.getNodeTree().getRoot();
        if (root != null) {
            root.enable();
        }
        super.close();
    }

    final void refreshNodeState(Node node) {
        try {
            // The table is reloaded and new children are counted; an I/O failure is handled, and
            // the device lists are rebuilt only when no other exception escaped.
            node.loadNodeTable();
            countRetrievedNodes(node);
        } catch (Exception ex) {
            if (!(ex instanceof IOException)) {
                throw ex;
            }
            handleIOException((IOException) ex);
        }
        refreshNodeList();
    }

    /**
     * Blocks a query to the device until the target state is reached or the
     * time out has expired. Method does nothing, if this feature has not been
     * enabled.
     *
     * @param accessory the accessory
     * @param targetState the state to reach
     */
    void awaitAccessoryState(Controller accessory, StateValue targetState) {
        if (accessoryQueue3 != null) {
            // The wait is bounded by the larger of the accessory's and the layout's switch time.
            long timeout = Math.max(accessory.getSwitchTime(), getLayout().getSwitchTime());
            if (timeout > 0) {
                long now = System.currentTimeMillis();
                long maxTime = now + timeout;
                // The loop wakes on notifyAccessories or on timeout and recomputes the rest; for
                // example with 500 ms and a wake at 200 ms without a match, it waits 300 ms more.
                // The state is compared by identity.
                while (timeout > 0) {
                    waitFor(timeout);
                    StateValue currentState = accessory.getState();
                    if (currentState == targetState) {
                        break;
                    }
                    timeout = maxTime - System.currentTimeMillis();
                }
            }
        }
    }

    @Override
    protected final boolean isSpeedStepSupported(Locomotive item) {
        return false;
    }

    /**
     * Sets the two top bits of addresses from the address limit up to 127.
     *
     * @param address the address
     * @return the encoded number
     */
    public int encodeAddress(int address) {
        int result;
        // With a limit of 100, address 99 stays as is, 100 becomes 0xc064 and 128 stays as is; a
        // limit of 128 or more encodes nothing.
        if (address < addressLimit || address >= 128) {
            result = address;
        } else {
            result = address | 0xc000;
        }
        return result;
    }

    @Override
    public void stop() throws IOException {
        // While the layout is running, OFF is sent to the boosters instead of the base stop.
        if (getLayout().getState().isGo()) {
            broadcastState(SystemState.OFF);
        } else {
            super.stop();
        }
    }

}
