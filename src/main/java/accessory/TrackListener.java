/*
 * Registry interface combining ElementRegistry and ItemMatcher for Block items. Its methods cover
 * feedback and interface changes, reservations between blocks and their direction, and attaching,
 * changing and releasing routes. They also cover requested or combined updates of a block's
 * trains, waits, booster status and wired flag.
 */
package accessory;

import app.control.InterfaceSlot;
import app.railway.control.AbstractHandler;
import app.railway.control.Address;
import app.railway.control.Block;
import app.railway.control.BoosterStatus;
import app.railway.control.Combiner;
import app.railway.control.ElementAttribute;
import app.railway.control.ElementRegistry;
import app.railway.control.ItemMatcher;
import app.railway.control.Segment;
import app.railway.control.TrackItemSet;
import app.railway.control.TrainSequence;
import app.station.listeners.BlockObserver;

/**
 * The block registry as its blocks see it: a block with an owner hands its runtime changes to
 * these methods instead of applying them itself (see BaseTrack). BlockManager implements it.
 */
public interface TrackListener
		extends
			ElementRegistry,
			ItemMatcher<Block, ElementAttribute, BlockObserver> {

	/** The block's feedback address changed. */
	void applyFeedback(Address feedback, Block block);

	/** The block's interface changed. */
	void applyWire(InterfaceSlot slot, Block block);

	/** Reserve block owner for the train held in block blk. */
	void addBlockReservation(Block owner, Block blk);

	void setReservationDirection(Block blk, boolean direction);

	void releaseBlockReservation(Block blk, boolean direction);

	/** Track route attachments of a block (forwarded to the server by a client). */
	void setBlockFeedback(Block blk, Segment route);

	void reserveRoute(Block owner, Segment route, int index);

	void changeRoute(Block owner, Segment route, Segment trainlock);

	void releaseRouteItems(Block owner, Segment route);

	/**
	 * The request methods carry the new value itself; the update methods below instead take a
	 * Combiner or AbstractHandler to derive it and return a boolean.
	 */
	void requestBlockTrains(Block block, TrainSequence trains);

	void requestBlockWaits(Block block, TrackItemSet items);

	void requestBlockBooster(Block block, BoosterStatus status);

	void requestBlockWired(Block block, boolean enabled);

	boolean updateBlockWaits(Block block, Combiner<Block, TrackItemSet> combiner);

	boolean updateBlockTrains(Block block, AbstractHandler handler);
}
