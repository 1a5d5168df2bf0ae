/*
 * Keeps the collection of blocks, together with a registry of their address entries, and reports
 * every change to BlockObserver listeners and to connected clients. Many request methods follow
 * one pattern: if a client connection exists, the request goes to the server through the
 * dispatcher; otherwise it is applied here, through setLock, setSignal, setProfile, setEnabled or
 * the route reserver from getLayoutContext. Local changes notify listeners and, when an info
 * server has clients, are broadcast to them. Adding and removing a block keeps the registry in
 * step while holding the manager's lock. Hooks, disposal and notifications run after that lock is
 * released.
 */
package accessory;

import app.railway.control.AbstractHandler;
import app.railway.control.Address;
import app.railway.control.Aspect;
import app.railway.control.Attribute2;
import app.railway.control.Block;
import app.railway.control.BoosterStatus;
import app.railway.control.Combiner;
import app.railway.control.ControlType;
import app.railway.control.DirectedElement;
import app.railway.control.ElementAttribute;
import app.railway.control.EventDispatcher;
import app.railway.control.GroupSide;
import app.railway.control.NamedProperty;
import app.railway.control.Segment;
import app.railway.control.SpeedSource;
import app.railway.control.TrackItemSet;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;
import app.adapter.MessageCategory;
import app.adapter.MessageSubtype;
import app.flow.path.RouteFinder2;
import app.flow.path.RouteReserver;
import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.station.listeners.BlockObserver;
import app.util.ImmutableList2;
import app.util.ListFactory;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * BlockManager handles a list of blocks.
 */
public abstract class BlockManager extends AbstractItemCollection<Block, ElementAttribute, BlockObserver> implements
        TrackListener {
    private static Logger log = Logger.getLogger(BlockManager.class.getName());

    /**
     * Holds the address-control entry for each block. tryAddBlock attaches blocks to their entry,
     * removeBlock detaches them, and reset clears the entries together with the block list.
     */
    private final ItemAddressControlManager<Block, BoundedFeedbackCache> registry;

    public BlockManager(TaskHost tm) {
        super(tm);
        this.registry = new ModelFactory(this,
                ControlType.VEHICLES, this);
    }

    /**
     * addIfAbsent decides whether the block is new. On success the block is linked back to this
     * manager and attached to its registry entry, if it has one. A refused block is left untouched
     * and false is returned.
     */
    private synchronized boolean tryAddBlock(Block block) {
        if (addIfAbsent(block)) {
            block.setEntry(this);
            ItemAddressControl map = getBlockEntry(block);
            if (map != null) {
                map.attach(block);
            }
            return true;
        }
        return false;
    }

    private BoundedFeedbackCache getBlockEntry(
            Block block) {
        return registry.getFor(block);
    }

    /**
     * Callers take getAll before calling this, because the blocks are disposed of only after both
     * lists have been emptied.
     */
    private void reset() {
        clearAll();
        registry.clearItems();
    }

    @Override
    public final BoundedFeedbackCache buildView(ControlInterface iface) {
        return registry.getByInterface(iface);
    }

    @Override
    public final void applyWire(InterfaceSlot slot, Block block) {
        registry.moveItem(slot, block);
    }

    @Override
    public final void applyFeedback(Address feedback, Block block) {
        registry.updateAddresses(feedback, block.getAssignment(), block);
    }

    @Override
    public final void releaseRouteItems(Block owner, Segment route) {
        // Only a client acts here, forwarding the release to the server; without a connection this
        // call does nothing.
        ClientConnection client = getConnection();
        if (client != null) {
            StateBroadcaster dispatcher = client.getDispatcher();
            dispatcher.sendOptionalItem(MessageCategory.BLOCK, owner.getName(),
                    MessageSubtype.RELEASE_TRACK_ROUTE_ITEMS, route);
        }
    }

    @Override
    public final void reserveRoute(Block owner, Segment trainlock, int index) {
        ClientConnection client = getConnection();
        if (client != null) {
            StateBroadcaster dispatcher = client.getDispatcher();
            dispatcher.sendBlockSplit(owner, trainlock, index);
        }
    }

    @Override
    public final void changeRoute(Block owner, Segment route, Segment trainlock) {
        ClientConnection client = getConnection();
        if (client != null) {
            StateBroadcaster dispatcher = client.getDispatcher();
            dispatcher.sendBlockJoin(owner, route, trainlock);
        }
    }

    /**
     * Reserve a block for the train in another block. As a client the request
     * is sent to the server, otherwise the route is locked here.
     * 
     * @param owner
     *            the block to be reserved.
     * @param blk
     *            the block holding the train.
     */
    @Override
    public final void addBlockReservation(Block owner, Block blk) {
        ClientConnection client = getConnection();
        if (client != null) {
            StateBroadcaster dispatcher = client.getDispatcher();
            dispatcher.sendAttribute(MessageCategory.BLOCK, owner.getName(),
                    MessageSubtype.ADD_BLOCK_RESERVATION, blk.getName());
        } else {
            // Locally, a reservation is made only if blk holds an active train; otherwise the call
            // has no effect.
            TrainTarget source = blk.getState().getActiveTrain();
            if (source != null) {
                Segment route = source.getTrain();
                // The train's shunt flag (as RouteManager.routeTo passes it to both calls).
                boolean iso = source.getMode().isShunt();
                // The path starts at blk, directed by the train's location, and may end on either
                // side of owner (GroupSide.BOTH). reserveChecked then locks it for the train's
                // segment.
                DirectedElement edge = new DirectedElement(blk, source.getLocation());
                ImmutableList2<DirectedElement> trainlock = RouteFinder2.route(edge,
                        new DirectedElement(owner, GroupSide.BOTH), route, iso);
                RouteReserver registry = getLayoutContext();
                registry.reserveChecked(route, blk, trainlock, iso);
            }
        }
    }

    /**
     * Listeners are not called in this method; the change is handed to a RouteEventTask run
     * through EventDispatcher.execute.
     */
    protected final void onPropertyChanged(Block block, ElementAttribute key, Object value) {
        EventDispatcher.execute(new RouteEventTask(this, getListeners(), block, key, value));
        log.finer("Block definition changed.");
    }

    @Override
    public final void setLock(Block blk, TrainSequence occ) {
        // old is read before hasState so that applyBlockState can report the previous state.
        // hasState returning false means nothing changed, so neither listeners nor clients hear
        // anything.
        TrainSequence old = blk.getState();
        if (blk.hasState(occ)) {
            applyBlockState(blk, old);
            InfoServer server = getInfoServer();
            if (server != null && server.hasClients()) {
                server.getClientManager().sendBlockEvent(blk, MessageSubtype.BLOCK_TRAINS_CHANGED, occ);
            }
        }
    }

    @Override
    public final void setSignal(Block blk, TrackItemSet items) {
        if (blk.hasOccupancy(items)) {
            notifyBlockWaits(blk);
        }
        final InfoServer server = getInfoServer();
        if (server != null && server.hasClients()) {
            server.getClientManager().sendBlockItem(blk, MessageSubtype.BLOCK_WAITS_CHANGED, items);
        }
    }

    @Override
    public final void addElement(Block blk, Aspect gridAspect,
            GroupSide trackAspect) {
        // allows applies the aspects with no local listener notification; only connected clients
        // are told.
        blk.allows(gridAspect, trackAspect);
        InfoServer server = getInfoServer();
        if (server != null && server.hasClients()) {
            server.getClientManager().sendBlockSignal(blk, gridAspect, trackAspect);
        }
    }

    @Override
    public final void setProfile(Block block, BoosterStatus booster) {
        if (block.accepts(booster)) {
            notifyBlockEdited(block);
        }
        final InfoServer server = getInfoServer();
        if (server != null && server.hasClients()) {
            server.getClientManager().sendAttribute(MessageCategory.BLOCK, block.getName(),
                    MessageSubtype.BLOCK_BOOSTER_STATUS_CHANGED, booster);
        }
    }

    @Override
    public final void setReservationDirection(Block blk, boolean direction) {
        ClientConnection client = getConnection();
        if (client != null) {
            StateBroadcaster dispatcher = client.getDispatcher();
            dispatcher.sendEvent(MessageCategory.BLOCK, blk.getName(),
                    (direction ? MessageSubtype.ADD_BLOCK_RESERVATION_NEXT
                            : MessageSubtype.ADD_BLOCK_RESERVATION_PREV));
        } else {
            RouteReserver trains = getLayoutContext();
            trains.reserveAdjacent(blk, direction);
        }
    }

    /**
     * The lock is held only inside tryAddBlock, so the onBlockAdded hook and the notifications run
     * unlocked, and run only for a block that was actually added.
     */
    public final boolean addBlock(Block block) {
        boolean succeed = tryAddBlock(block);
        if (succeed) {
            onBlockAdded(block);
            notifyBlockAdded(block);
        }
        return succeed;
    }

    @Override
    public final boolean updateBlockWaits(Block item,
            Combiner<Block, TrackItemSet> model) {
        // applyAll decides whether the waits changed. If they did, clients receive the block's new
        // occupancy before local listeners are told.
        if (item.applyAll(model)) {
            final InfoServer server = getInfoServer();
            if (server != null && server.hasClients()) {
                server.getClientManager().sendBlockItem(item, MessageSubtype.BLOCK_WAITS_CHANGED, item.getOccupancy());
            }
            notifyBlockWaits(item);
        }
        return false;
    }

    @Override
    public final boolean updateBlockTrains(Block item, AbstractHandler model) {
        // hasMark decides whether the trains changed. If they did, clients get the block's current
        // state; local listeners are not called here.
        if (item.hasMark(model)) {
            final InfoServer server = getInfoServer();
            if (server != null && server.hasClients()) {
                server.getClientManager().sendBlockEvent(item, MessageSubtype.BLOCK_TRAINS_CHANGED, item.getState());
            }
            return true;
        }
        return false;
    }

    @Override
    public void release() {
        super.release();
        registry.addListener();
    }

    /**
     * Listeners are called in this thread, in the order getListeners returns them, before clients
     * receive sendAdd.
     */
    protected final void notifyBlockAdded(Block item) {
        for (BlockObserver l : getListeners()) {
            l.blockAdded(this, item);
        }
        log.finer("Block added.");
        InfoServer server = getInfoServer();
        if (server != null && server.hasClients()) {
            server.getClientManager().sendAdd(MessageCategory.BLOCK, item);
        }
    }

    @Override
    public final void setBlockFeedback(Block blk, Segment tci) {
        ClientConnection client = getConnection();
        if (client != null) {
            StateBroadcaster dispatcher = client.getDispatcher();
            dispatcher.sendBlockTrain(blk, tci);
        }
    }

    @Override
    public final void requestBlockTrains(Block block, TrainSequence occ) {
        ClientConnection client = getConnection();
        if (client != null) {
            StateBroadcaster dispatcher = client.getDispatcher();
            dispatcher.sendBlockEvent(block, MessageSubtype.SET_BLOCK_TRAINS, occ);
        } else {
            setLock(block, occ);
        }
    }

    @Override
    public final void requestBlockWaits(Block block, TrackItemSet items) {
        ClientConnection client = getConnection();
        if (client != null) {
            StateBroadcaster dispatcher = client.getDispatcher();
            dispatcher.sendBlockItem(block, MessageSubtype.SET_BLOCK_WAITS, items);
        } else {
            setSignal(block, items);
        }
    }

    @Override
    public final void requestBlockBooster(Block l, BoosterStatus profile) {
        ClientConnection client = getConnection();
        if (client != null) {
            StateBroadcaster dispatcher = client.getDispatcher();
            dispatcher.sendAttribute(MessageCategory.BLOCK, l.getName(),
                    MessageSubtype.SET_BLOCK_BOOSTER_STATUS, profile);
        } else {
            setProfile(l, profile);
        }
    }

    @Override
    public final void requestBlockWired(Block block, boolean enabled) {
        ClientConnection client = getConnection();
        if (client != null) {
            StateBroadcaster dispatcher = client.getDispatcher();
            dispatcher.sendAttribute(MessageCategory.BLOCK, block.getName(), MessageSubtype.SET_BLOCK_WIRED, enabled);
        } else {
            setEnabled(block, enabled);
        }
    }

    /**
     * Replaces the whole content with the given collection, which must hold only Blocks because
     * each element is cast. Under the lock the old list is read, everything is reset and each
     * block is re-added. Blocks that tryAddBlock refuses go into unused; for example, in the list
     * [A, B, A2], where A2 is refused, unused becomes [A2]. After the lock is released, the hook
     * runs, unused and the list from filterNew are disposed of, listeners are told, and unused is
     * returned.
     */
    @Override
    public final ImmutableList2 filter(Collection list) {
        ImmutableList2<Block> oldList;
        List<Block> newList;
        List<Block> unused = null;
        synchronized (this) {
            oldList = getAll();
            reset();
            for (Object obj : list) {
                Block blk = (Block) obj;
                boolean succeed = tryAddBlock(blk);
                if (!succeed) {
                    if (unused == null) {
                        unused = ListFactory.newList();
                    }
                    unused.add(blk);
                }
            }
            newList = filterNew(oldList);
        }
        onBlocksChanged();
        if (unused != null) {
            disposeAll(unused);
        }
        disposeAll(newList);
        notifyBlocksChanged();
        return ImmutableList2.copyOf(unused);
    }

    protected final void notifyBlockRemoved(Block item) {
        for (BlockObserver l : getListeners()) {
            l.blockRemoved(this, item);
        }
        log.finer("Block removed.");
        InfoServer server = getInfoServer();
        if (server != null && server.hasClients()) {
            server.getClientManager().sendRemove(MessageCategory.BLOCK, item);
        }
    }

    @Override
    public final void clearLock(Block block, TrainSequence occ) {
        ClientConnection client = getConnection();
        if (client != null) {
            StateBroadcaster dispatcher = client.getDispatcher();
            dispatcher.sendBlockEvent(block, MessageSubtype.SET_BLOCK_TRAINS, occ);
        } else {
            getLayoutContext().applyRouteState(block, occ);
        }
    }

    @Override
    public final void releaseBlockReservation(Block l, boolean direction) {
        ClientConnection client = getConnection();
        if (client != null) {
            StateBroadcaster dispatcher = client.getDispatcher();
            dispatcher.sendEvent(MessageCategory.BLOCK, l.getName(),
                    (direction ? MessageSubtype.ADD_BLOCK_RELEASE_PREV
                            : MessageSubtype.ADD_BLOCK_RELEASE_NEXT));
        } else {
            getLayoutContext().reserveFromCurrent(l, direction);
        }
    }

    @Override
    public final void clear() {
        ImmutableList2<Block> items = getAll();
        reset();
        disposeAll(items);
        notifyBlocksChanged();
    }

    @Override
    public void close() {
        registry.removeListener();
        super.close();
    }

    public final void notifyBlockEdited(Block item) {
        for (BlockObserver l : getListeners()) {
            l.blockEdited(this, item);
        }
    }

    /**
     * Notifies the listeners that the state of a block changed.
     * 
     * @param blk
     *            the block.
     * @param old
     *            the previous state.
     */
    protected final void applyBlockState(Block blk, TrainSequence old) {
        // The change reaches listeners through a LayoutVisitTask handed to
        // EventDispatcher.execute, in the same way as onPropertyChanged.
        EventDispatcher.execute(new LayoutVisitTask(this, getListeners(), blk, old));
        log.finer("Block state changed.");
    }

    @Override
    public final void setEnabled(Block block, boolean enabled) {
        if (block.tryEnable(enabled)) {
            notifyBlockWired(block);
            final InfoServer server = getInfoServer();
            if (server != null && server.hasClients()) {
                server.getClientManager().sendAttribute(MessageCategory.BLOCK, block.getName(),
                        MessageSubtype.BLOCK_WIRED_CHANGED, enabled);
            }
        }
    }

    public final void notifyBlockWaits(Block item) {
        for (BlockObserver l : getListeners()) {
            l.blockWaitsChanged(this, item);
        }
    }

    @Override
    public boolean remove(Block block) {
        return removeBlock(block);
    }

    public final void notifyBlockWired(Block item) {
        for (BlockObserver l : getListeners()) {
            l.blockWiredChanged(this, item);
        }
    }

    @Override
    public boolean canAdd(Block block) {
        return addBlock(block);
    }

    /**
     * Runs after a successful add, outside the lock and before listeners are notified.
     */
    protected void onBlockAdded(Block block) {
    }

    /**
     * Removes by name under the lock and detaches the stored block from its registry entry.
     * Outside the lock, the stored block is passed to the release hook and disposed of. The result
     * is true only if the removed object is the same instance as block. For example, if another
     * block with the same name was stored, it is still removed and disposed of, but false is
     * returned.
     */
    public final boolean removeBlock(Block block) {
        Block item = null;
        synchronized (this) {
            item = removeByName(block.getName());
            if (item != null) {
                ItemAddressControl map = getBlockEntry(item);
                if (map != null) {
                    map.detach(item);
                }
            }
        }
        if (item != null) {
            release(item);
            item.dispose();
            notifyBlockRemoved(block);
        }
        return item == block;
    }

    @Override
    protected final MessageCategory getController() {
        return MessageCategory.BLOCK;
    }

    /**
     * Sends the whole manager to clients with sendSet rather than one item.
     */
    protected final void notifyBlocksChanged() {
        for (BlockObserver l : getListeners()) {
            l.blocksChanged(this);
        }
        log.finer("Blocks changed.");
        InfoServer server = getInfoServer();
        if (server != null && server.hasClients()) {
            server.getClientManager().sendSet(getController(), this);
        }
    }

    /**
     * Subclass hook, run when a block is removed, before it is disposed of.
     */
    protected void release(Block item) {
    }

    /**
     * Run by filter after the lock is released and before the replaced blocks are disposed of.
     */
    protected void onBlocksChanged() {
    }
}
