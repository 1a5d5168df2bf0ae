/*
 * BlockLinker turns reservation changes and block wiring events into controller commands that link
 * neighbouring controlled blocks, set a block's level, or release a block's accessory slot.
 * Reservation and sequence events are handed to its executor wrapped in ReceiveTask and EventTask,
 * while wiring changes, updates of all trains and bulk unlinks run on the caller's thread. Walks
 * go pairwise along a reservation: linkBlocks picks per pair whether to link, initialise or do
 * nothing, and linkBlockPair validates both blocks before sending the output command. A block's
 * slot is its assignment value minus one, and a negative slot blocks every command for it.
 */
package app.accessory.feedback;

import app.control.ControlInterface;
import app.railway.control.Address;
import app.railway.control.Block;
import app.railway.control.BlockReservation;
import app.railway.control.LogicMode;
import app.railway.control.RouteUtils;
import app.railway.control.Scheduler;
import app.railway.control.Segment;
import accessory.ScheduledExecutor;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class {@code BlockLinker} links and unlinks the controlled blocks
 * along the reservations of the trains.
 */
public final class BlockLinker {
    /** Logger for general events. */
    private static Logger logger =
          Logger.getLogger(BlockLinker.class.getName());
    /** The controller to send requests to. */
    private final ModuleConnection controller;
    /**
     * Runs the tasks from scheduleChange and scheduleBlockUpdate; stop shuts it down.
     */
    private final Scheduler executor;

    public BlockLinker(ModuleConnection controller) {
        this.controller = controller;
        // Each linker creates its own executor here, so each instance needs its own call to stop.
        this.executor = ScheduledExecutor.create("Block linker");
    }

    /**
     * Keeps only the low seven bits, so 0x85 (133) becomes 5 and every result lies between 0 and
     * 127.
     */
    public static int maskAddress(int address) {
        return address & 0x7F;
    }

    /**
     * Tries to link the blocks of a reservation.
     *
     * @param control   The initial block
     * @param blocks    The blocks to link
     * @return          The block at which linking stopped, or {@code null} if all linked.
     */
    private Block findBreak(Block control, Collection<Block> blocks) {
        // Each block is linked from the one before it; a null initial control makes the first
        // block only the anchor. For A, B, C with null control: A becomes control, then A->B and
        // B->C are linked; if B->C is refused, B is returned.
        for (Block b : blocks) {
            if (control != null) {
                if (!linkBlocks(control, b)) {
                    return control;
                }
            }
            // The control advances even when no link was tried, so the next block is linked from
            // this one.
            control = b;
        }
        return null;
    }

    /**
     * Try to link blocks starting at the train head.
     *
     * @param route     The train route
     */
    private void linkFromHead(BlockReservation route) {
        // The walk starts from null, so the first block of getBlocks is never a link destination;
        // the returned break point is ignored and only ends the walk.
        if (route.hasReserved() || route.hasRelease()){
            Collection<Block> blocks = route.getBlocks();
            Block b = null;
            findBreak(b, blocks);
        }
    }

    /**
     * Follows getNext from the anchor and links each block from its predecessor, stopping at the
     * route's end or at the first refused pair. With anchor P followed by Q and R, it links P->Q,
     * then Q->R, and stops when getNext(R) is null.
     */
    private void linkChain(BlockReservation route, Block anchor) {
        Block c = anchor;
        Block prev;
        do {
            Block s = route.getNext(c);
            prev = c;
            c = s;
        } while (c != null && linkBlocks(prev, c));
    }

    /**
     * Both blocks controlled links the pair and passes on its failure; only dest controlled
     * initialises dest; only start controlled with a dest target initialises the controlled last
     * release block of start's route; neither controlled does nothing. Only the first case returns
     * false, so uncontrolled blocks never stop a walk.
     */
    private boolean linkBlocks(Block start, Block dest) {
        if (isControlled(dest)) {
            if (isControlled(start)) {
                if (!linkBlockPair(start, dest)) {
                    return false;
                }
            } else {
                initBlock(dest);
            }
        } else if (isControlled(start)) {
            if (dest.getTarget() != null) {
                BlockReservation route = getRouteOf(start);
                Block last = route.getLastRelease();
                if (last != null && isControlled(last)) {
                    initBlock(last);
                }
            }
        }
        return true;
    }
    /**
     * Unlinks a single block.
     *
     * @param block     The block to unlink
     * @param success   Direction of the unlink: up if set, down otherwise
     * @param clean     Whether to call "clean occupancy" or not.
     * @return          {@code true} if the block was unlinked
     */
    private boolean unlinkBlock(Block block, boolean success, boolean clean) {
        // Null, uncontrolled, unwired and unnumbered blocks are refused before any command is
        // sent.
        if (block == null) {
            logger.warning("Tried to unlink an empty block ");
            return false;
        }
        if (!isControlled(block)) {
            return false;
        }
        if (!block.isEnabled()) {
            logger.fine("Do not remove unwired block");
            return false;
        }
        int slot = getBlockNumber(block);
        if (slot < 0) {
            logger.warning("Block number not set for unlinked block " +
                    block.getName());
            return false;
        }
        controller.setAccessory(slot, success, clean);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Unlink block " + block.getName() +
                  (success ? " Up" : " Down") +
                  (clean ? ", Clean" : ""));
        }
        return true;
    }

    /**
     * Assignment values are one-based and slots zero-based: a value of 1 gives slot 0, while a
     * value of 0 or no assignment gives a negative slot, which the callers in this class treat as
     * unnumbered.
     */
    public static int getBlockNumber(Block start) {
        Address a = start.getAssignment();
        if (a != null) {
            return a.getValue() - 1;
        } else {
            return -1;
        }
    }

    /**
     * Checks run in order: null, same block, unwired source, unwired destination, uncontrolled
     * source, uncontrolled destination, then missing numbers; each rejection returns false, which
     * ends the caller's walk at this pair.
     */
    private boolean linkBlockPair(Block start, Block dest) {
        if (start == null || dest == null) {
            logger.warning("Tried to link with one of the blocks empty");
            return false;
        }
        if (start == dest) {
            logger.warning("Tried to link a block with itself: " + start.getName());
            return false;
        }
        if (!start.isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Tried to link from a source block that is not wired: " +
                        start.getName());
            }
            return false;
        }
        if (!dest.isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Tried to link to a destination block that is not wired: " +
                    dest.getName());
            }
            return false;
        }
        if (!isControlled(start)) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Tried to link from a source blok that is not controlled: " +
                        start.getName());
            }
            return false;
        }
        if (!isControlled(dest)) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Tried to link from a destination blok that is not controlled: " +
                    dest.getName());
            }
            return false;
        }
        int num1 = getBlockNumber(start);
        int num2 = getBlockNumber(dest);
        if (num1 < 0) {
            logger.warning("Block number not set for source " +
                    start.getName());
            return false;
        }
        if (num2 < 0) {
            logger.warning("Block number not set for destination " +
                    dest.getName());
            return false;
        }
        // Two distinct blocks sharing one slot count as linked without sending anything.
        if (num1 == num2) {
            return true;
        }
        // Blocks on different circuits start inverted. When the controller is ready, the
        // route's logic mode toggles this again, and unconnected blocks are not linked.
        boolean anti = start.getCircuit() != dest.getCircuit();
        if (controller.isReady()) {
            LogicMode type = RouteUtils.checkRoute(start, dest);

            if (type == null) {
                logger.severe("Blocks not connected: " + start.getName() +
                      " and " + dest.getName());
                return false;
            }
            // Different circuits (true) with an anti mode (true) give false; one circuit with an
            // anti mode gives true. When the controller is not ready, only the circuits decide.
            anti ^= type.isAnti();
        }
        controller.setOutput(num1, num2, anti, true);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Link block '" + start.getName() + " -> " +
                    dest.getName());
        }
        return true;
    }

    /**
     * Unlinks the first controlled block of the given blocks.
     *
     * @param blocks    The blocks to examine
     */
    private void unlinkFirstControlled(Collection<Block> blocks) {
        // Only the first controlled block gets a downward, cleaning unlink; the loop stops there
        // even if unlinkBlock refuses it.
        for (Block b : blocks) {
            if (isControlled(b)) {
                unlinkBlock(b, false, true);
                return;
            }
        }
    }

    /**
     * A block without an active segment yields BlockReservation.EMPTY instead of null, so
     * linkBlocks can call getLastRelease on the result directly.
     */
    private static BlockReservation getRouteOf(Block block) {
        Segment train = block.getState().getActiveBlock();
        return train != null ? train.getReservation() :
              BlockReservation.EMPTY;
    }

    /**
     * Checks only the slot number, not control or wiring; returns false only for an unnumbered
     * block.
     */
    private boolean initBlock(Block block) {
        int slot = getBlockNumber(block);
        if (slot < 0) {
            logger.warning("Block number not set for init block " +
                block.getName());
            return false;
        }
        controller.setLevel(block, slot);
        return true;
    }

    /**
     * Every link, unlink and init decision here depends on the controller's accept.
     */
    private boolean isControlled(Block block) {
        return controller.accept(block);
    }

    public void stop() {
        executor.shutdown();
    }

    /**
     * The train, reservation and flag are handed to a ReceiveTask on the executor, so the caller
     * returns before any command is sent.
     */
    public void scheduleChange(Segment train,
          BlockReservation reservation, boolean canShorten) {
        executor.execute(new ReceiveTask(this, train, reservation,
              canShorten));
    }

    /**
     * Blocks without an active segment are ignored. Unwiring releases the slot downward with
     * clean, with no control check. Rewiring the route's last release block initialises it and
     * relinks from the head; any other block relinks from its predecessor onward.
     */
    void onBlockWiredChanged(Block block) {
        boolean wired = block.isEnabled();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Block '" + block.getName() +
                    "' changed wired: " + wired);
        }
        Segment train = block.getState().getActiveBlock();
        if (train == null) {
            return;
        }
        if (!wired) {
            int slot = getBlockNumber(block);

            if (slot >= 0) {
                controller.setAccessory(slot, false, true);
            }
        } else {
            BlockReservation route = train.getReservation();
            if (block == route.getLastRelease()) {
                initBlock(block);
                linkFromHead(route);
            } else {
                // Starting at the predecessor makes the rewired block the destination of the first
                // link, restoring its incoming link.
                Block chain = route.getPrevious(block);

                if (chain != null) {
                    linkChain(route, chain);
                }
            }
        }

    }
    /**
     * Updates all trains by trying to link their currently reserved blocks.
     *
     * @param trains    The trains to update
     */
    public void updateTrains(Collection<Segment> trains) {
        // Each route stops at its own first break without affecting the other trains.
        for (Segment t : trains) {
            linkFromHead(t.getReservation());
        }
    }

    /**
     * current is the train's present reservation and mode the one passed in; current.compare(mode)
     * picks the case below, and each head is what findByType returns for the controller's last
     * message type.
     */
    void onTrainRouteChanged(Segment train,
            BlockReservation mode, boolean route) {
        BlockReservation current = train.getReservation();
        ControlInterface type = controller.getLastMessage();
        Block oldHead = current.findByType(type);
        Block newHead = mode.findByType(type);

        if (oldHead == null && newHead == null) {
            return;
        }
        // With a head only in the passed reservation, that block is released downward with clean
        // if wired, and no transition is examined.
        if (oldHead == null) {
            if (newHead.isEnabled()) {
                unlinkBlock(newHead, false, true);
            }
            return;
        }
        BlockReservation.BlockTransition code = current.compare(mode);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(code + " for train " + train.getName());
        }
        switch (code) {
            case EQUAL:
                // Relinks only when a reserved block is a turntable: the first controlled reserved
                // block is released, then the reserved blocks are relinked from the control block.
                if (route) {
                    Collection<Block> original = current.getReserved();
                    // proceed only if one of the reserved blocks is a turntable
                    boolean ok = false;
                    for (Block b : original) {
                        if (b.getType().isTurntable()) {
                            ok = true;
                            break;
                        }
                    }
                    if (ok) {
                        unlinkFirstControlled(original);

                        findBreak(current.getControl(), original);
                    }
                } else if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("Event for unchanged train blocks of " +
                            train.getName());
                }
                break;

            case CONTROL_CHANGED:
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Control block changed for train " +
                            train.getName());
                }
                break;

            // Links current's reserved blocks onward from the passed reservation's last reserved
            // block: with last reserved B followed by C and D, it links B->C then C->D.
            case ADD_HEAD:
                Block cursor = mode.getLastReserved();
                while (true) {
                    Block before = cursor;
                    cursor = current.getNextInReserved(before);
                    if (cursor == null || !linkBlocks(before, cursor)) {
                        break;
                    }
                }
                break;

            // Walks current's release blocks after the passed reservation's last release, linking
            // controlled pairs backward and keeping the last controlled block seen. For controlled
            // A, controlled B, uncontrolled C: B->A is linked, to stays B, and B is initialised.
            case ADD_TAIL:
                Block first = mode.getLastRelease();
                Block x = current.getNextInRelease(first);
                Block to = null;
                while (x != null) {
                    if (isControlled(first)) {
                        if (!isControlled(x)) {
                            to = first;
                        } else {
                            linkBlockPair(x, first);
                            to = x;
                        }
                    } else if (isControlled(x)) {
                        to = x;
                    }
                    Block next = current.getNextInRelease(x);
                    first = x;
                    x = next;
                }
                if (to != null) {
                    initBlock(to);
                }
                break;

            // The passed reservation's first controlled reserved block is released, then current's
            // reserved blocks are relinked from its control block.
            case RESERVATION_CHANGED:
                unlinkFirstControlled(mode.getReserved());
                Block control = current.getControl();

                findBreak(control, current.getReserved());
                break;

            // The new head is released without clean before the relink from the head.
            case INVERT:
                if (newHead != null) {
                    unlinkBlock(newHead, false, false);
                }
                // link
                linkFromHead(current);
                break;

            case REMOVE_TAIL:
                unlinkBlock(oldHead, true, true);
                break;

            // The do-while skips the starting block, then searches the passed reservation's
            // reserved blocks for the first controlled one and releases it downward with clean.
            case REMOVE_HEAD:
                cursor = current.getLastReserved();
                do {
                    cursor = mode.getNextInReserved(cursor);
                } while (cursor != null && !isControlled(cursor));
                if (cursor != null) {
                    unlinkBlock(cursor, false, true);
                }
                break;

            // Only a wired old head is handled: released upward with clean, the route relinked
            // from the head, then the old head initialised.
            case OTHER:
                if (oldHead.isEnabled()) {
                    unlinkBlock(oldHead, true, true);
                    linkFromHead(current);
                    initBlock(oldHead);
                }
                break;

            default:
                break;
        }

    }

    /**
     * Runs on the caller's thread; every numbered block is released downward with clean, with no
     * control or wiring check, and unnumbered blocks are skipped.
     */
    public void unlinkBlocks(Collection<Block> blocks) {
        for (Block b : blocks) {
            int slot = getBlockNumber(b);
            if (slot >= 0) {
                controller.setAccessory(slot, false, true);
            }
        }
    }

    /**
     * The block is wrapped in an EventTask and run on the executor.
     */
    public void scheduleBlockUpdate(Block block) {
        executor.execute(new EventTask(this, block));
    }
}
