package app.flow.path;

import app.railway.control.BlockReservation;
import app.railway.control.Block;
import app.railway.control.ControlMode;
import app.railway.control.DirectionChange;
import app.railway.control.DirectedElement;
import app.railway.control.GroupSide;
import app.railway.control.LayoutController;
import app.railway.control.Occupancy2;
import app.railway.control.RouteUtils;
import app.railway.control.Segment;
import app.railway.control.StationBlock;
import app.railway.control.Startable;
import app.railway.control.TrackBlockRule;
import app.railway.control.TrackRoute;
import app.railway.control.Train;
import app.railway.control.TrainTarget;
import app.railway.control.Vehicle;
import app.railway.control.Vehicle2;
import app.railway.control.RouteType2;
import app.railway.control.Observer;
import app.railway.control.WaitProgress;
import app.railway.control.StartMode;
import app.railway.control.Scheduler;
import app.railway.control.Locomotive2;
import app.railway.control.Cancelable;
import app.railway.control.RouteLink;
import app.railway.control.StopIssue;
import app.railway.control.RouteStatus;
import c.a.m.e.node.Node;
import accessory.StartState;
import accessory.FunctionSet;
import accessory.LocUtil;
import accessory.SpeedMathKt;
import app.station.listeners.DataListener;
import app.station.listeners.BaseGroupListener;
import app.station.listeners.SegmentListener;
import app.station.listeners.RouteEventCallback;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.util.ListFactory;
import app.util.Sets;
import app.util.TextFormatter;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class that manages automatic routes for trains.
 */
public final class TrainRouteController extends AbstractRouteCommand<Segment, Vehicle> {
    private static final Logger LOG = Logger.getLogger(TrainRouteController.class.getName());

    /*
     * state that can be changed by multiple threads
     */
    private volatile boolean changeControl;

    private final RouteStack links = new RouteStack();
    /*
     * task that sets up the route
     */
    private final AtomicReference<Cancelable> scheduledTask = new AtomicReference<>();
    /*
     * information to find the next block that can be used, when waiting
     */
    private SourceBlocks nextBlockWaiter = SourceBlocks.NONE;
    private volatile RouteType2 shuntingMode = RouteType2.DEFAULT;
    /*
     * the maximal number of blocks to reserve
     */
    private volatile int maxReserved = 2;
    /*
     * the minimal number of reserved blocks before the train starts waiting
     */
    private volatile int minPathSize = 1;
    /*
     * how to approach next block
     */
    private volatile DirectionChange approachMode = DirectionChange.DEPENDENT;
    /*
     * flag passed to the path items
     */
    private volatile boolean pathFlag = false;

    /*
     * final variables that are allocated at startup and never changed
     */
    private final TrackBlockRule speedController;

    private final ActionQueue dispatcher;
    private final TimedState<RoutePhase> phaseMachine;
    private final TimedState<WaitState> waitMachine;

    /*
     * listeners that can be reused
     */
    private final SegmentListener trainListener;
    private final BaseGroupListener blockListener;
    private final BaseGroupListener reservationListener;
    private final BaseGroupListener blockEventListener;
    private final RouteEventCallback routeEventListener;
    /*
     * a object that controls the setup route
     */
    private final AtomicReference<BlockMode> activeRoute;
    /*
     * object to schedule wait for stop
     */
    private final Runnable stopCallback;
    /*
     * task scheduled while waiting for the stop
     */
    private final AtomicReference<Cancelable> waitTask;
    /*
     * check passed to the train in the next block
     */
    private final Startable blockEntryCheck;

    /**
     * Constructor
     *
     * @param session  the session
     * @param ctx      the context used
     * @param train    the train
     * @param listener the listener to be notified of route state changes
     */
    public TrainRouteController(Scheduler session, LayoutController ctx, Segment train,
                                DataListener<Segment> listener) {
        super(session, ctx, train, listener);
        speedController = new TrackBlockRule(null, train, 0);
        dispatcher = new ActionQueue(new ControllerTickTask(this));
        phaseMachine = new RouteStepHandler(this, session, RoutePhase.IDLE);
        waitMachine = new BlockStateHandler(this, session, WaitState.IDLE);
        trainListener = new RouteEventListener(this);
        blockListener = new NextBlockWaitListener(this);
        reservationListener = new ClearanceListener(this);
        blockEventListener = new BlockWaitListener(this);
        routeEventListener = new CallbackListener(this);
        activeRoute = new AtomicReference<>();
        stopCallback = new DeferredTask(this, train);
        waitTask = new AtomicReference<>();
        blockEntryCheck = new WaitForStationTask(this, train);
    }

    /**
     * Adds a listener with an occupancy to the block of the last link, if the link does not
     * contain the train.
     */
    private void scheduleRecheck() {
        Segment train = getTrain();
        PathNode link = links.last();
        if (link != null && !link.containsFlag(train)) {
            // The occupancy lasts 1000 ms and is given to the last link's block only when that
            // link does not hold the train.
            Occupancy2 occupancy = Occupancy2.forBlock(1000L, train);
            link.getItem().applyOccupancy(new ProtectionRemover(this, occupancy));
        }
    }

    /**
     * Method to start waiting if train is ready.
     */
    private void maybeStartWaiting() {
        if (getWaitState() == WaitState.IDLE) {
            Segment train = getTrain();
            BlockReservation token = train.getReservation();
            Block entry = token.getControl();
            if (entry != null) {
                int minSize;
                // Only block types that require a minimum path use the configured minimum.
                // Elsewhere a single reserved block is enough.
                if (entry.getType().isStation()) {
                    minSize = minPathSize;
                } else {
                    minSize = 1;
                }
                int size = token.getReserved().size();
                RoutePhase phase = phaseMachine.getState();
                // Waiting starts once enough blocks are reserved, or in the WAITING_TRAIN_CONTINUE
                // and FINISH phases, where no further blocks will be reserved and the minimum
                // could never be met.
                if ((size >= minSize || phase == RoutePhase.WAITING_TRAIN_CONTINUE || phase == RoutePhase.FINISH) &&
                        waitMachine.transition(WaitState.START_LOC, WaitState.IDLE)) {
                    setTimeout(500L);
                }
            }
        }
    }

    /**
     * Check if the next block contains another train that holds a reserved link on it.
     * If that train is blocking the route is stopped.
     *
     * @return {@code true} if controlled train can continue, {@code false} otherwise.
     */
    private boolean canProceed() {
        // A train without a control block cannot be routed, so the route is stopped.
        Block block = getTrain().getReservation().getControl();
        if (block == null) {
            stopRoute(false);
            return false;
        }
        Train other = block.getJunction();
        if (other != null) {
            StationBlock link = other.getMode().getByKey(block);
            // Another train holds a reserved link on this block. If that train is blocking, the
            // route stops; if it can enter with the entry check, this train waits and the route
            // stays active.
            if (link != null && link.isReserved()) {
                if (other.getState().isFinish()) {
                    stopRoute(false);
                    return false;
                } else if (other.canEnter(blockEntryCheck)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void checkDirectionChange() {
        Segment train = getTrain();
        Block block = train.getReservation().getControl();
        if (block != null) {
            PathNode next = links.second();
            if (next != null) {
                TrainTarget route = block.getState().getTrainOnBlock(train);
                if (route != null) {
                    GroupSide oldDir = route.getLocation();
                    // The side needed toward the next link is compared with the side the train
                    // holds in the block. A known difference resets waiting and plans the next
                    // phase again.
                    GroupSide direction = RouteUtils.getDirectionBetween(block, next.getItem(), next.getMode());
                    if (direction != oldDir && direction.isSet()) {
                        waitMachine.setState(WaitState.IDLE);
                        scheduleNextPhase();
                    }
                }
            }
        }
    }

    private BlockMode getActiveRoute() {
        return activeRoute.get();
    }

    private void showPathText() {
        PathNode last = links.last();
        if (last == null) {
            sendEmpty();
        } else {
            DequeList<Block> blocks = DequeList.empty();
            PathNode next = links.first();
            // When the path has a single link, that link is descended into anyway, so the text
            // lists its children rather than the block the train stands on.
            collectBlocks(last, blocks, next == last);
            // Capacity guess of 8 characters per block name plus the arrow prefix. The text reads,
            // e.g., "→ A | B".
            StringBuilder b = new StringBuilder(blocks.size() * 8 + 4);
            b.append("\u2192 "); // next path
            boolean start = true;
            for (Block block : blocks) {
                if (start) {
                    start = false;
                } else {
                    b.append(" | ");
                }
                b.append(block.getName());
            }
            sendEvent(RouteMessage.createInfo(b.toString()));
        }
    }

    /**
     * Method to start a waiting train moving.
     */
    private void startMoving() {
        PathNode next = links.first();
        if (next != null) {
            ImmutableList2<RouteLink> functions = next.getPolicy().getPref().getLeaveRules();
            applySpeed(functions);
            // Without change control, the controller does not move the train; it only waits for
            // the arrival in the next block.
            if (!isChangeControlled()) {
                waitMachine.setState(WaitState.WAITING_NEXT_BLOCK_ARRIVAL);
                return;
            }
            int delayMin = speedController.computeLength(functions);
            // A delay of 0 moves on at once; otherwise the automatic wait state is scheduled after
            // the delay.
            if (delayMin == 0) {
                moveOnNextBlock();
            } else {
                waitMachine.schedule(WaitState.WAITING_AUTOMATIC, delayMin);
            }
        }
    }

    /**
     * Applies the start or stop functions of the train.
     *
     * @param state the train state
     * @return the delay computed for the functions
     */
    private int handleTrainEvents(StartState state) {
        Segment train = getTrain();
        FunctionSet functionSet = train.getFunctions();
        List<RouteLink> list;
        switch (state) {
            case STARTED:
                list = functionSet.getStartFunctions();
                break;
            case STOPPED:
                list = functionSet.getStopFunctions();
                break;
            default:
                list = ImmutableList2.empty();
                break;
        }
        // Without functions there is no delay, and the speed controller is not called.
        if (list.isEmpty()) {
            return 0;
        }
        int max = speedController.computeLength(list);
        applySpeed(list);
        return max;
    }

    /**
     * Replace the active route, the old route is canceled.
     */
    private BlockMode replaceActiveRoute(BlockMode newRoute) {
        BlockMode oldRoute = activeRoute.getAndSet(newRoute);
        if (oldRoute != null) {
            oldRoute.cancel();
        }
        return oldRoute;
    }

    /**
     * Remove all path nodes from the start of the {@code paths} that are clear of the train.
     * The result will be sublist of the original list, values removed from start of each list.
     * An empty result is returned when any list was emptied.
     *
     * @param paths the paths
     * @return the list of paths to try.
     */
    private DequeList<DequeList<PathNode>> takeClearGroups(DequeList<DequeList<PathNode>> paths) {
        // Each pass drops the first node of every list whose head the train has already cleared.
        // Lists whose head is not clear are dropped from later passes once any other list has
        // advanced. The loop ends when no list advanced; it then returns the lists from the last
        // pass that did advance, or the original lists if none did.
        do {
            DequeList<DequeList<PathNode>> nextPaths = DequeList.empty();
            for (DequeList<PathNode> list : paths) {
                PathNode item = list.getFirst();
                if (isPathClear(item.getBlock())) {
                    // Only the first list to advance in a pass releases its node. The other lists
                    // share that node, so releasing it again would act twice on the same link.
                    if (nextPaths.isEmpty()) {
                        /* only release for first path that has moved */
                        releaseLink(item);
                    }
                    /* remove moved items in all path lists */
                    list.removeFirst();
                    // A list that has emptied is a path the train has fully covered. The empty
                    // result tells planNextPath that no reservation is needed.
                    if (list.isEmpty()) {
                        /* when any list is empty we can move on */
                        nextPaths.clear();
                        return nextPaths;
                    }
                    nextPaths.add(list);
                }
            }
            if (nextPaths.isEmpty()) {
                break;
            }
            /* repeat the loop for all in list */
            paths = nextPaths;
        } while (true);
        return paths;
    }

    /**
     * Removes a link from chain.
     * Also adds a occupancy to block based on links waiting time.
     */
    private void releaseLink(PathNode link) {
        // Only a link still in the stack is processed, so releasing the same link twice has no
        // effect. A link with waiting time leaves a speed action on its block; any other link
        // leaves a switch action.
        if (links.tryExtend(link) != null) {
            Block block = link.getItem();
            Occupancy2 occupancy = computeDelay(link);
            if (occupancy != null) {
                RouteUtils.addSpeedAction(block, occupancy);
            } else {
                RouteUtils.addTrainAction(block, getTrain());
            }
        }
    }

    /**
     * Collects all blocks on the tree path.
     *
     * @param link       the current link
     * @param collection the list of resulting path
     * @param init       whether to descend into the children of the link in any case
     */
    private void collectBlocks(PathNode link, Collection<Block> collection, boolean init) {
        Collection<PathNode> links = link.getChildren();
        // The condition groups as init || (link without the train and with children). Leaves, and
        // links that hold the train, add their own block once.
        if (init || !link.containsFlag(getTrain()) && !links.isEmpty()) {
            for (PathNode l : links) {
                collectBlocks(l, collection, false);
            }
        } else {
            Block entry = link.getItem();
            if (!collection.contains(entry)) {
                collection.add(entry);
            }
        }
    }

    /**
     * Creates the path items from the current node over the given path and hands them to the dispatcher.
     */
    private void buildPathTasks(PathNode current, List<PathNode> path) {
        phaseMachine.setState(RoutePhase.WAITING_PATH_NEXT_FREE);
        List<PathItem> list = ListFactory.newList(path.size());
        for (PathNode next : path) {
            Block block = current.getItem();
            Block nextBlock = next.getItem();
            TrackRoute route = RouteSearch.route(block, current.getMode(), nextBlock, next.getMode());
            // Without a route between two nodes, building stops there, and only the items built
            // before that node are queued.
            if (route == null) {
                break;
            }
            // Empty routes add no item, but current still moves forward, so the next route starts
            // from this node.
            if (!route.isEmpty()) {
                boolean stop = canStopAt(next);
                list.add(new PathItem(getTrain(), block, nextBlock, route, pathFlag, stop, dispatcher, getLayout()));
            }
            current = next;
        }
        // No items to run, so the controller moves straight on to the next phase.
        if (list.isEmpty()) {
            scheduleNextPhase();
        } else {
            dispatcher.enqueue(list);
            /*
             * we step in, so that train can be stopped if ready.
             */
            maybeStartWaiting();
        }
    }

    /**
     * Schedules the wait state machine after the given time.
     */
    void setTimeout(long value) {
        waitMachine.schedule(value);
    }

    /**
     * Schedules the stop callback after half the occupancy duration.
     */
    private void scheduleTimeout(Occupancy2 occupancy) {
        Scheduler ctx = getSession();
        if (ctx != null) {
            // Half the occupancy duration, e.g. 3000 ms gives 1500 ms. Durations below 4 ms give a
            // delay of 0 or 1, and no callback is scheduled for them.
            long delay = occupancy.getTotal() >> 1;
            if (delay >= 2L) {
                setWaitTask(ctx.schedule(stopCallback, delay));
            }
        }
    }

    /**
     * Applies the functions through the speed controller.
     */
    private void applySpeed(List<RouteLink> list) {
        speedController.execute(getSession(), list);
    }


    private boolean isPathClear(DirectedElement element) {
        Segment train = getTrain();
        Block block = element.getElement();
        TrainTarget target = block.getState().getTrainOnBlock(train);
        // A train not found in the block counts as not clear.
        if (target != null) {
            GroupSide arrDir = target.getLocation();
            RouteStatus status = target.getMode();
            // In a fixed position, the path is clear only when the element faces the side the
            // train arrived on.
            if (status.isControl()) {
                return element.getDirection() == arrDir;
            }
            // A turnable position entered from the opposite side, outside shunting, is clear
            // unless the node ahead of the reservation head still finds an entry for this block.
            // Without a valid node there, it is clear.
            if (status.isReleasing() && element.getDirection().isOpposite(arrDir) && !shuntingMode.isShunt()) {
                Block blockNextNode = train.getReservation().getLastReserved();
                GroupSide direction = RouteUtils.getDirectionFor(blockNextNode, train);
                Node nextNode = RouteUtils.getNodeAt(blockNextNode, direction);
                if (nextNode != null && nextNode.isValid()) {
                    return nextNode.accept(new RouteEntryFilter(this, block, arrDir)) == null;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Compute the occupancy of a path node from its waiting time.
     *
     * @param item the node
     * @return the occupancy, or {@code null} if the node has no waiting time
     */
    private Occupancy2 computeDelay(PathNode item) {
        /* we only add occupancy if node has waiting */
        if (item.hasWaiting()) {
            float delay = item.getPolicy().getWaiting();
            if (delay > 0) {
                // Waiting seconds become milliseconds with a floor of one second: 2.5 s gives 2500
                // ms, and 0.25 s gives 250, raised to 1000 ms. Zero or negative waits never reach
                // this line.
                long millis = Math.max(Math.round(delay * 1000), 1000);
                StartMode mode = item.getPolicy().getStartMode();
                return Occupancy2.forBlockWithTime(millis, getTrain(), 0L, mode);
            }
        }
        return null;
    }

    /**
     * Releases the blocks held by the train.
     */
    private void releaseBehind(boolean direct) {
        Segment segment = getTrain();
        BlockReservation token = segment.getReservation();
        Block first = token.getControl();
        if (first != null) {
            listenBlock(first);
            Train train = first.getJunction();
            if (train != null) {
                train.setTrack(segment);
            }
        }
        for (Block block : token.getRelease()) {
            listenBlock(block);
        }
        ImmutableList2<Block> reserved = token.getReserved();
        /* we free up the remaining stuff also */
        for (int i = reserved.size() - 1; i >= (direct ? 1 : 0); i--) {
            Block block = reserved.get(i);
            getLayout().cancelReservation(block, segment);
        }
    }

    /**
     * Checks if path can stop on next block, depending on the shunting mode.
     */
    private boolean canStopAt(PathNode next) {
        boolean empty;
        // Shunting mode decides where stopping is allowed: SHUNT everywhere, MIXED where the node
        // allows it, and nowhere otherwise.
        switch (shuntingMode) {
            case SHUNT:
                empty = true;
                break;
            case MIXED:
                empty = next.isShunt();
                break;
            default:
                empty = false;
                break;
        }
        return empty;
    }

    /*
    ------------------------------------------------------------------------------------------------
          listeners that are called on important events
    ------------------------------------------------------------------------------------------------
     */

    /**
     * Called to recheck the train direction.
     */
    final void recheckDirection() {
        if (!waitMachine.transition(WaitState.WAITING_TO_STOP, WaitState.STOPPED_FOR_WAIT, 20)) {
            checkDirectionChange();
        }
    }

    /**
     * Called when train changed its direction.
     */
    void onDirectionChanged() {
        // START_LOC is where startTrain turns the train itself, so the direction is checked again
        // after one second. WAIT_IN_BLOCK ignores the change, and in any other state it stops the
        // route directly.
        switch (waitMachine.getState()) {
            case START_LOC:
                setTimeout(1000L);
                break;
            case WAIT_IN_BLOCK:
                break;
            default:
                sendText("route.stop.train.direction.change");
                stopRoute(true);
                break;
        }
    }

    /**
     * Plans the next path if waiting for the next block to be free.
     */
    void resumeIfWaiting() {
        if (getRoutePhase() == RoutePhase.WAITING_NEXT_BLOCK_FREE) {
            planNextPath();
        }
    }

    /**
     * Stops the route at a given reason.
     */
    final void stopWithReason(StopIssue reason) {
        sendEvent(RouteMessage.create(RouteMessage.Severity.WARNING, reason.getMessage()));
        stopRoute(true);
        updateRoute();
    }

    /**
     * Called when train changed its reservation state.
     */
    void onReservationChanged(BlockReservation token) {
        Segment train = getTrain();
        BlockReservation current = train.getReservation();
        Block block = current.getControl();
        if (block == null) {
            sendText("route.stop.train.lost");
            stopRoute(true);
            return;
        }
        // Same control block as the previous token. Fewer reserved blocks than the token held,
        // e.g. 3 before and 2 now, means reservations were lost, and the route is stopped.
        if (block == token.getControl()) {
            if (token.getReserved().size() > current.getReserved().size()) {
                stopWithReason(StopIssue.RESERVATION_LOST);
            }
            return;
        }
        /* we query the first link and check if it is the new block */
        PathNode first = links.first();
        // A first link that differs from the control block means the train has moved into another
        // block. What counts as valid depends on the wait state.
        if (first != null && first.getItem() != block) {
            WaitState state = getWaitState();
            boolean valid;
            if (state == WaitState.WAITING_NEXT_BLOCK_ARRIVAL) {
                /* we continue if it is the second block */
                if (links.getSecondSegment() == block) {
                    links.removeFirstIfMatch(first);
                    waitMachine.schedule(WaitState.ARRIVED_IN_NEXT_BLOCK, 20L);
                    valid = true;
                } else {
                    valid = false;
                    if (LOG.isLoggable(Level.INFO)) {
                        LOG.info("Train '" + train.getName() + "' arrived in wrong block " + block.getName());
                    }
                }
            } else if (state == WaitState.START_LOC) {
                // While the locomotive is starting, a direction change can move the control block
                // to one of the blocks being released. This is accepted only if the first link is
                // among them and the stack can be trimmed to them.
                ImmutableList2<Block> blocks = current.getRelease();
                valid = blocks.contains(first.getItem()) && links.popSegments(blocks);
                if (valid) {
                    setTimeout(500L);
                    if (LOG.isLoggable(Level.INFO)) {
                        LOG.info("Train '" + train.getName() + "' changed to block " + block.getName() +
                                ", because of direction change.");
                    }
                }
            } else if (state == WaitState.WAIT_IN_BLOCK) {
                valid = false;
                PathNode second = links.first();
                if (second != null) {
                    // While waiting in a block, the first node is rebased onto the new block. If
                    // that yields nothing new, a fresh node for the block is built in the train's
                    // direction, keeping the old stop policy.
                    PathNode replace = second.withItem(block);
                    if (replace != null && replace != second) {
                        links.replace(replace);
                        valid = true;
                    }
                    if (!valid) {
                        GroupSide direction = RouteUtils.getDirectionFor(block, train);
                        DirectedElement entry = new DirectedElement(block, direction);
                        links.replace(PathNode.ofVarChildren(entry, first.getPolicy()));
                        valid = true;
                    }
                }
            } else {
                valid = false;
            }
            if (valid) {
                if (LOG.isLoggable(Level.INFO)) {
                    LOG.info("Train '" + train.getName() + "' arrived in block: " + block.getName());
                }
            } else {
                stopWithReason(StopIssue.UNEXPECTED_BLOCK);
            }
        }
    }

    /**
     * Called when a block is freed.
     */
    void onBlockFreed(Block block) {
        if (getWaiter().containsItem(block)) {
            // Only an enabled, automatic, free block wakes the controller, and only while it waits
            // for a free block. The phase runs 100 ms later.
            if (block.isEnabled() && block.getTiming().isUnknownOrOn() && block.getState().isFree()) {
                RoutePhase phase = getRoutePhase();
                if (phase == RoutePhase.WAITING_NEXT_BLOCK_FREE) {
                    phaseMachine.schedule(100L);
                }
            }
        }
    }

    void onPathBlockFreed(Block block, RoutePhase phase) {
        // A null phase matches any current phase.
        if (getWaiter().getSource() == block && block.isEnabled() &&
                block.getTiming().isUnknownOrOn() && (phase == null || phase == getRoutePhase())) {
            phaseMachine.schedule(100L);
        }
    }

    public void startRoute(Vehicle route, boolean init) {
        // Any running route is stopped before setup. The new setup replaces the previous setup
        // task, which is cancelled immediately.
        stopRoute(false);
        setScheduledTask(getSession().schedule(new BlockUpdateTask(this, route, init), 0L), true);
    }

    public synchronized void setWaiter(SourceBlocks node) {
        // The old waiter is unregistered before the new one registers, so listeners never remain
        // attached to both. NONE serves as the empty waiter.
        if (nextBlockWaiter != node) {
            nextBlockWaiter.leaveBlocks(blockListener, reservationListener);
            nextBlockWaiter = node;
            nextBlockWaiter.enterBlocks(blockListener, reservationListener);
        }
    }

    /**
     * Sets the task scheduled while waiting. It cancels any old task, that has not finished.
     * Passing {@code null} only cancels the old task.
     */
    void setWaitTask(Cancelable task) {
        // At most one wait task is kept. The replaced task is cancelled with false.
        Cancelable oldTask = waitTask.getAndSet(task);
        if (oldTask != null) {
            oldTask.cancel(false);
        }
    }

    /**
     * A method that is called to set a task to be scheduled. Only one task is
     * scheduled at a given time, the old one is canceled.
     */
    void setScheduledTask(Cancelable task, boolean immediate) {
        Cancelable oldTask = scheduledTask.getAndSet(task);
        if (oldTask != null) {
            oldTask.cancel(immediate);
        }
    }

    /**
     * Sets the change control flag.
     */
    synchronized void setChangeControl(boolean changeControl) {
        if (this.changeControl != changeControl) {
            this.changeControl = changeControl;
            if (LOG.isLoggable(Level.INFO)) {
                LOG.info("ChangeControl for route of train '" + getTrain().getName() + "' = " + changeControl);
            }
        }
    }

    /**
     * Attaches a listener to a block.
     */
    final void listenBlock(Block block) {
        block.applyOccupancy(new RouteLengthMapper(this));
    }

    /**
     * Starts the route setup.
     */
    final void startRouteSetup(Vehicle route, boolean changeControl) {
        Segment train = getTrain();
        Block block = train.getReservation().getControl();
        // A route can only start from an enabled block under automatic control.
        if (block == null || !block.isEnabled() || !block.getTiming().isUnknownOrOn()) {
            sendText("route.info.start.block.active");
            if (LOG.isLoggable(Level.INFO)) {
                LOG.info("Cannot start route for train '" + train.getName() +
                        "', because it has currently no active block.");
            }
            return; // no control start
        }
        Locomotive2 loc = LocUtil.getLoc(train);
        if (loc != null && !SpeedMathKt.isCompatible(loc, block)) {
            sendText("route.info.start.block.track");
            if (LOG.isLoggable(Level.INFO)) {
                LOG.info("Cannot start route for train '" + train.getName() +
                        "', because block '" + block.getName() + "' cannot use track");
            }
            return; // no control start
        }
        BlockMode route2 = BlockMode.create(this, route);
        // set route
        replaceActiveRoute(route2);
        sendSignal(RouteState.ACTIVE);
        sendText("route.info.start.setup");
        PathNode node = route2.createFirstLink(train);
        // remove task as it has finished
        setScheduledTask(null, false);
        // Creating the first link can take time. If the setup thread was interrupted, or the route
        // was stopped meanwhile (active route back to null), the setup is abandoned here.
        if (Thread.currentThread().isInterrupted() || !isActive3()) {
            if (LOG.isLoggable(Level.WARNING)) {
                LOG.warning("Route '" + route.getName() + "' for train '" + train.getName() + "' interrupted in setup.");
            }
            return;
        }
        if (node == null) {
            sendText("route.info.start.empty");
            replaceActiveRoute(null);
            sendSignal(RouteState.NONE);
            return; // no control start
        }
        int maxReserved0 = route2.getDelay();
        // A value of 0 means the route sets no limit. The train type's index is then used, and
        // without a type the default of 2 applies.
        if (maxReserved0 == 0) {
            Vehicle2 type = train.getType();
            if (type != null) {
                maxReserved0 = type.getIndex();
            } else {
                maxReserved0 = 2;
            }
        }
        // All route settings are written together under the lock. The train and route listeners
        // are added only after the links are in place, so callbacks never see a half-configured
        // controller.
        synchronized (this) {
            links.replace(node);
            this.changeControl = changeControl;
            this.maxReserved = maxReserved0;
            // Clamped to maxReserved because new blocks are only requested while fewer than
            // maxReserved are held. A route asking for a minimum of 3 with a maximum of 2 would
            // otherwise never reach the minimum needed to start waiting, so it becomes 2.
            this.minPathSize = Math.min(route2.getWeight(), maxReserved0);
            this.approachMode = route2.getRecordMode();
            this.pathFlag = route2.isAlwaysSetAccessory();
            this.shuntingMode = route2.getPolicy();
            train.addListener(trainListener);
            context.addRouteListener(routeEventListener);
        }
        sendText("route.info.start.functions");
        int max = handleTrainEvents(StartState.STARTED);
        // The START phase is delayed by the time the start functions need, as computed by the
        // speed controller.
        phaseMachine.schedule(RoutePhase.START, max);
    }

    /**
     * Stops the route and releases everything it holds.
     */
    final void stopRoute(boolean direct) {
        Segment train = getTrain();
        // The old route is swapped out and cancelled in one step. A null result means another call
        // already stopped the route, so repeated or concurrent stops do the teardown only once.
        if (replaceActiveRoute(null) == null) {
            return; // route was already stopped
        }
        // Read before the wait machine is cancelled below, so it reflects the state at the moment
        // the stop was requested. It is true only for a direct stop while the train was heading
        // into the next block.
        boolean onTimed = direct && getWaitState() == WaitState.WAITING_NEXT_BLOCK_ARRIVAL;
        setScheduledTask(null, true);
        setWaitTask(null);
        waitMachine.cancel();
        phaseMachine.cancel();
        speedController.cancel();
        context.removeRouteListener(routeEventListener);
        train.removeListener(trainListener);
        setWaiter(SourceBlocks.NONE);
        dispatcher.clear();
        links.clear();
        if (direct) {
            LocUtil.resetStop(train);
        } else {
            LocUtil.applyStop(train);
        }
        releaseBehind(onTimed);
        handleTrainEvents(StartState.STOPPED);
        sendSignal(RouteState.NONE);
    }

    final Occupancy2 getDelayFor(Block block) {
        return RouteUtils.getSpeedFor(block, getTrain());
    }

    void attachExitListener(Block block) {
        block.addListener(blockEventListener);
    }

    /**
     * Starts the route if the train can proceed.
     */
    void start() {
        if (canProceed()) {
            sendText("route.info.start");
            planNextPath();
        }
    }

    /**
     * Method to set the waiting status, and also to send information messages.
     */
    void updateWaiting() {
        PathNode link = links.first();
        WaitProgress progress = getDelayFor(link.getItem());
        if (progress != null) {
            // The remaining value is divided by 1000 for display, so 2500 is shown as 2.5.
            sendFormatted("route.info.wait.scheduled", TextFormatter.formatNumber(progress.getRemaining() / 1000f));
            waitMachine.setState(WaitState.WAITING_TO_STOP);
        } else if (!link.isLeaf()) {
            // we set the next status before planning next path
            waitMachine.setState(WaitState.WAITING_NEXT_BLOCK_ARRIVAL);
            // The next block is searched for only while the stack holds no more links than
            // maxReserved.
            if (links.size() <= maxReserved && phaseMachine.transition(RoutePhase.FIND_NEXT_BLOCK, RoutePhase.IDLE)) {
                phaseMachine.schedule(100L);
            }
        } else {
            // The last link has been reached, so the info text is cleared.
            sendText("");
            waitMachine.setState(WaitState.WAITING_TO_STOP);
        }
        // A train its block stopped before it got here (at the signal) reports no stop any more.
        if (getWaitState() == WaitState.WAITING_TO_STOP && getTrain().getSpeed() == 0) {
            recheckDirection();
        }
        applySpeed(link.getPolicy().getPref().getEnterRules());
    }

    /**
     * Method to let the train move on to the next block.
     */
    final void moveOnNextBlock() {
        Segment train = getTrain();
        // A train not yet under automatic control is switched to automatic. Otherwise an observer
        // block is told the train is ready.
        if (!train.getMode().isAutomatic()) {
            train.setControlMode(ControlMode.AUTOMATIC);
        } else {
            Block next = train.getReservation().getControl();
            if (next instanceof Observer) {
                /* if block is a observer we signal that we are ready to move on. */
                ((Observer) next).update(train);
            }
        }
        waitMachine.setState(WaitState.WAITING_NEXT_BLOCK_ARRIVAL);
    }

    /**
     * Check the state when control state changed.
     */
    void checkProgress() {
        /* we check if next entry must be fetched to complete the path */
        if (links.isCurrentFinished()) {
            sendEmpty();
            if (!acquireNextLink()) {
                stopRoute(false);
                return;
            }
        }
        if (canProceed()) {
            completeBlock();
        }
    }

    /**
     * Method to start train, turning it if needed.
     */
    void startTrain() {
        Segment train = getTrain();
        Block block = train.getReservation().getControl();
        GroupSide direction = RouteUtils.getDirectionFor(block, train);
        String stop;
        if (!direction.isSet()) {
            stop = "route.stop.train.direction.unknown";
            if (LOG.isLoggable(Level.INFO)) {
                LOG.info("Direction side of train '" + train.getName() + "' unknown, cannot start.");
            }
        } else {
            Block nextBlock = links.getFirstSegment();
            if (block != nextBlock) {
                if (LOG.isLoggable(Level.INFO)) {
                    LOG.info("Train '" + train.getName() + "' not in correct block '" + nextBlock.getName() +
                            "' when starting, stop now!");
                }
                stop = "route.stop.block.incorrect";
            } else {
                PathNode current = links.second();
                if (current != null) {
                    GroupSide link = RouteUtils.getDirectionBetween(nextBlock, current.getItem(), current.getMode());
                    long delay;
                    // The train faces neither the required direction nor an undefined one. A side
                    // that is not the exact opposite cannot be fixed by turning, so the route
                    // stops.
                    if (direction != link && link.isSet()) {
                        if (!direction.isOpposite(link)) {
                            LOG.severe("Train '" + train.getName() + "' in block: " + block.getName() + ", cannot continue!!!");
                            sendText("route.stop.train.other");
                            stopRoute(true);
                            return;
                        }
                        /* we turn the train around */
                        if (current.getItem() == RouteUtils.getNeighbour(nextBlock, link)) {
                            if (LOG.isLoggable(Level.INFO)) {
                                LOG.info("Turning train '" + train.getName() + "' in block: " + block.getName());
                            }
                            train.clearDirection(train.getDirection().reverse());
                        }
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.fine("Waiting to turn train '" + train.getName() + "' in block: " + block.getName() +
                                    ", because path to next block not yet available.");
                        }
                        delay = 1000L;
                    } else if (current.getItem() == RouteUtils.getNeighbour(nextBlock, direction) &&
                            !RouteUtils.getSignalAt(nextBlock, direction).isStop()) {
                        if (LOG.isLoggable(Level.INFO)) {
                            LOG.info("Starting train '" + train.getName() + "' in block: " + block.getName());
                        }
                        startMoving();
                        return;
                    } else {
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.fine("Waiting train '" + train.getName() + "' in block: " + block.getName() +
                                    ", because path to next block not yet available.");
                        }
                        delay = 500L;
                    }
                    setTimeout(delay);
                    return;
                }
                // Without a second link there is no block to move into.
                stop = "route.stop.train.reservation";
                if (LOG.isLoggable(Level.INFO)) {
                    LOG.info("Train '" + train.getName() + "' has no reserved blocks, cannot start.");
                }
            }
        }
        sendText(stop);
        stopRoute(false);
    }


    /**
     * Lets the controller continue with next schedule phase based on current state
     */
    final void scheduleNextPhase() {
        Segment train = getTrain();
        PathNode first = links.last();
        RoutePhase phase;
        /*
         * if the last node contains our train we wait for it to continue
         */
        if (first.containsFlag(train)) {
            // The last node still holds the train, so planning waits until the train moves on.
            phase = RoutePhase.WAITING_TRAIN_CONTINUE;
            phaseMachine.setState(phase);
        } else if (first.isLeaf()) {
            /*
             * if we are at the end we try to acquire the next link
             */
            if (acquireNextLink()) {
                // The newly added link becomes the last node, so the decision is made again.
                // Recursion ends when no link can be acquired or the new last node is not a leaf.
                scheduleNextPhase();
            } else {
                phaseMachine.setState(RoutePhase.FINISH);
            }
        } else if (train.getReservation().getReserved().size() < maxReserved) {
            /*
             * the train has less reserved blocks than allowed, so we look for the next block
             */
            phase = RoutePhase.FIND_NEXT_BLOCK;
            phaseMachine.schedule(phase, 100L);
        } else {
            phase = RoutePhase.IDLE;
            phaseMachine.setState(phase);
        }
        /*
         * we step in, so that train can be stopped if ready.
         */
        maybeStartWaiting();
    }

    /**
     * Run the scheduled control phase.
     */
    void runScheduled() {
        if (!isActive()) {
            phaseMachine.run();
        }
    }

    /**
     * Checks if the train must stop in the current block and sets the wait state.
     */
    final void checkStopPoint() {
        Segment train = getTrain();
        Block block = train.getReservation().getControl();
        if (block != null) {
            PathNode current = links.first();
            Occupancy2 occupancy = getDelayFor(block);
            if (occupancy != null) {
                LocUtil.applyStop(train);
                if (current != null) {
                    WaitPolicy policy = current.getPolicy();
                    // A shunting wait applies only to reversible blocks under an approach mode
                    // that covers this train. It also needs either a shunting wait in the policy,
                    // or a reversed element where stopping is not allowed.
                    boolean waitShunt = RouteUtils.isReversible(current.getItem()) && approachMode.supports(train)
                            && (policy.isReverse()
                                || current.getBlock().getDirection().isPrevious() && !canStopAt(current));
                    if (waitShunt) {
                        scheduleTimeout(occupancy);
                    }
                    applySpeed(policy.getPref().getWaitRules());
                }
                // Occupancies shorter than 100 ms are handled with a short timer instead of a wait
                // listener on the block.
                if (occupancy.getTotal() < 100L) {
                    waitMachine.schedule(WaitState.WAIT_IN_BLOCK, 100L);
                } else {
                    waitMachine.setState(WaitState.WAIT_IN_BLOCK);
                    block.addListener(blockEventListener);
                }
            } else if (RouteStack.isFinished(current)) {
                waitMachine.schedule(WaitState.FINISH, 500L);
            }
        }
    }

    /**
     * Completes the block and moves to next phase.
     */
    void completeBlock() {
        Block block = getTrain().getReservation().getControl();
        if (block != null) {
            listenBlock(block);
        }
        waitMachine.setState(WaitState.IDLE);
        // With a single link left there is nothing queued behind it, so a new path is planned at
        // once.
        if (links.size() == 1) {
            phaseMachine.setState(RoutePhase.FIND_NEXT_BLOCK);
            planNextPath();
        } else {
            scheduleNextPhase();
        }
    }

    /**
     * Method to recalculate the change control flag.
     */
    void updateChangeControl() {
        ControlMode mode = getTrain().getMode();
        if (mode.isAutomatic()) {
            setChangeControl(true);
        } else if (mode.isManual() || getWaitState().isInTransit()) {
            setChangeControl(false);
        }
    }

    /**
     * Tries to reserve a path to the next block, otherwise waits for a block to get free.
     */
    boolean planNextPath() {
        if (isActive()) {
            return false;
        }
        PathNode lastRoute = links.last();
        if (RouteStack.isFinished(lastRoute)) {
            return false;
        }
        /* stop if we have a plain stopping point */
        if (lastRoute.isStopPoint()) {
            // A plain stop point ends planning. The controller then waits on that block as its
            // source.
            setWaiter(SourceBlocks.ofSource(lastRoute.getItem()));
            return false;
        }
        Segment train = getTrain();
        DequeList<DequeList<PathNode>> paths = RouteBuilder.buildPaths(lastRoute, train);
        if (paths.isEmpty()) {
            return false;
        }
        DequeList<DequeList<PathNode>> remaining = takeClearGroups(paths);
        // Some path was fully cleared, so instead of reserving a path the controller moves on to
        // the next phase.
        if (remaining.isEmpty()) {
            scheduleNextPhase();
            return true;
        }
        PathNode current = links.last();
        boolean canStop = canStopAt(current);
        // Groups are tried in the order they were built, and the first one the layout accepts is
        // taken. Its nodes are released from the stack before the path tasks are built from the
        // current node.
        for (DequeList<PathNode> tempList : remaining) {
            if (!tempList.isEmpty()) {
                ImmutableList2<DirectedElement> success = RouteBuilder.toRoutes(tempList);
                boolean mayEnter = true;
                if (canStop) {
                    PathNode last = tempList.getLast();
                    // The blocked state of the target limits entry only when the train may stop at
                    // the current node and either shunting is allowed or the target is terminal.
                    // In every other case entry is allowed.
                    if (shuntingMode.isShunt() || last.isLeaf()) {
                        mayEnter = last.isEnterOccupied();
                    }
                }
                if (getLayout().reserveSequence(train, current.getItem(), success, canStop, !mayEnter)) {
                    for (PathNode link : tempList) {
                        releaseLink(link);
                    }
                    showPathText();
                    buildPathTasks(current, tempList);
                    return true;
                }
            }
        }
        /* all paths failed, we wait for one of the first blocks to get free */
        Set<DirectedElement> firstBlocks = Sets.newHashSet();
        for (List<PathNode> tempList : remaining) {
            for (PathNode tempLink : tempList) {
                firstBlocks.add(tempLink.getBlock());
            }
        }
        SourceBlocks waitSource = SourceBlocks.of(current.getItem(), firstBlocks);
        if (LOG.isLoggable(Level.INFO)) {
            StringBuilder b = new StringBuilder(192);
            b.append("Cannot find available path to next block from '");
            b.append(current.getItem().getName());
            b.append("' lastLink '");
            b.append(train.getName());
            b.append("',\nso waiting for block to free from: ");
            waitSource.appendTo(b);
            LOG.info(b.toString());
        }
        phaseMachine.setState(RoutePhase.WAITING_NEXT_BLOCK_FREE);
        setWaiter(waitSource);
        showPathText();
        return true;
    }

    /**
     * Acquire the next link.
     */
    boolean acquireNextLink() {
        BlockMode route = getActiveRoute();
        if (route == null) {
            return false;
        }
        sendEmpty();
        PathNode nextLink = route.nextLink(getTrain());
        if (nextLink == null) {
            scheduleRecheck();
            return false;
        }
        // While the route is finishing, no further link is added and the result is the same as
        // having no link.
        if (route.isFinishing()) {
            return false;
        }
        links.appendRoute(nextLink);
        return true;
    }

    public void finishRoute() {
        // A train waiting at a station is stopped at once. Otherwise the route is only marked as
        // finishing.
        if (getWaitState().isOnStation()) {
            cancelRoute();
        } else {
            BlockMode activeRoute = getActiveRoute();
            if (activeRoute == null) {
                return;
            }
            activeRoute.finish();
            if (LOG.isLoggable(Level.INFO)) {
                LOG.info("Finishing route for train '" + getTrain().getName() + "'.");
            }
            sendSignal(RouteState.FINISHING);
        }
    }

    public WaitState getWaitState() {
        return waitMachine.getState();
    }

    public RoutePhase getRoutePhase() {
        return phaseMachine.getState();
    }

    /**
     * @return the train
     */
    final Segment getTrain() {
        return route;
    }

    /**
     * Synchronized together with setWaiter, so a caller sees either the old waiter or the new one.
     */
    public synchronized SourceBlocks getWaiter() {
        return nextBlockWaiter;
    }

    /**
     * Lets the train wait on the station.
     */
    void waitAtStation() {
        Segment train = getTrain();
        Block block = train.getReservation().getControl();
        if (block != null) {
            Occupancy2 occupancy = Occupancy2.forDuration(train, 0L);
            block.applyOccupancy(new ProtectionApplier(this, occupancy));
        }
        sendText("route.info.wait.station");
        waitMachine.setState(WaitState.WAIT_ON_STATION);
    }

    boolean isChangeControlled() {
        return changeControl;
    }

    /**
     * @return {@code true} if a route has been activated.
     */
    public boolean isActive3() {
        return getActiveRoute() != null;
    }

    public void cancelRoute() {
        sendEmpty();
        stopRoute(false);
    }

    /**
     * Defines all states of the controller when it is waiting.
     */
    public enum WaitState {
        IDLE,
        START_LOC,
        WAITING_AUTOMATIC,
        WAITING_NEXT_BLOCK_ARRIVAL,
        ARRIVED_IN_NEXT_BLOCK,
        WAITING_TO_STOP,
        STOPPED_FOR_WAIT,
        WAIT_IN_BLOCK,
        WAIT_ON_STATION,
        FINISH;

        /**
         * @return {@code true} if waiting for the next block arrival or to stop.
         */
        public boolean isInTransit() {
            return this == WAITING_NEXT_BLOCK_ARRIVAL || this == ARRIVED_IN_NEXT_BLOCK || this == WAITING_TO_STOP;
        }

        /**
         * @return {@code true} if the train waits on a station.
         */
        public boolean isOnStation() {
            return this == WAIT_ON_STATION;
        }
    }

    public enum RoutePhase {
        IDLE,
        START,
        FIND_NEXT_BLOCK,
        WAITING_NEXT_BLOCK_FREE,
        PREPARE_PATH_NEXT_BLOCK,
        WAITING_PATH_NEXT_FREE,
        WAITING_TRAIN_CONTINUE,
        FINISH
    }
}
