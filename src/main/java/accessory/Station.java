/*
 * Station reacts to its own property changes: firePropertyChanged routes THRESHOLD, BLOCKS and
 * TRAIN_TYPES to handlers before passing every key on to the superclass. A StationQueue holds
 * startables that canEnter stopped because the track count limit was reached; queued ones are
 * restarted through startQueued when blocks change, a waiting segment is removed or the threshold
 * changes. A track count of zero turns the limit off and starts all waiting entries. dispose
 * empties the blocks, clears both adapters and starts everything before the superclass cleans up.
 */
package accessory;

import accessory.ListenerSet.ChangeCollector;
import app.railway.control.Block;
import app.railway.control.Segment;
import app.railway.control.StationBlocks;
import app.railway.control.StationProperty;
import app.railway.control.StationTrainTypes;
import app.railway.control.StationType2;
import app.railway.control.Startable;
import app.railway.control.Vehicle2;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p> Class {@code Station} - manages a station</p>
 */
public final class Station extends AbstractStation
{
	private static Logger logger = Logger.getLogger(Station.class.getName());

	private final IssueRegistry trainTypeSetter;
	private final SignalListenerAdapter blockSetter;
	private final ChangeCollector<Block> blockListener;
	private final StationQueue blockCounter;

	public Station(String name, String ownerId, StationType2 type)
	{
		super(name, ownerId, type);
		this.trainTypeSetter = new IssueRegistry(new ForwardingListener3(this));
		this.blockSetter = new SignalListenerAdapter(new BoosterTrackListener(this));
		this.blockListener = new TrackAdapter(this);
		this.blockCounter = new StationQueue();
	}

	private void onBlocksChanged(StationBlocks oldValue, StationBlocks newValue)
	{
		if (this.blockSetter.update(newValue, this.blockListener))
		{
			if (logger.isLoggable(Level.FINER))
				logger.finer("Blocks changed for station " + this.getName());

			// The track count is the limit; zero means no limit, so the queue is left alone.
			int threshold = this.getTrackCount();
			if (threshold > 0)
			{
				this.blockCounter.updateOccupied(newValue);
				this.blockCounter.startQueued(threshold);
			}
		}
	}

	private void onTrainTypesChanged(StationTrainTypes oldValue, StationTrainTypes newValue)
	{
		// No change collector is passed for train types, unlike the block adapter.
		if (this.trainTypeSetter.update(newValue, null))
		{
			if (logger.isLoggable(Level.FINER))
				logger.finer("Train types changed for station " + this.getName());
		}
	}

	private void onThresholdChanged(int value)
	{
		int threshold = this.getTrackCount();
		// The limit is read again from getTrackCount; the passed value is not used for the
		// decision.
		if (threshold == 0)
			this.blockCounter.startAll();
		else
			this.applyThreshold(threshold);
	}

	@Override
	protected void firePropertyChanged(StationProperty key, Object value)
	{
		switch (key)
		{
			case THRESHOLD:
				this.onThresholdChanged(((Number) value).intValue());
				break;
			case BLOCKS:
				// The property value goes in as oldValue and the current getMode() as newValue,
				// and only newValue is used by the handler.
				this.onBlocksChanged((StationBlocks) value, this.getMode());
				break;
			case TRAIN_TYPES:
				this.onTrainTypesChanged((StationTrainTypes) value, this.getPosition());
				break;

			default:
				break;
		}

		super.firePropertyChanged(key, value);
	}

	@Override
	public boolean canEnter(Startable startable)
	{
		int threshold = this.getTrackCount();
		// Returns false, so entry is not held, when there is no limit or tryStart admits the
		// startable. Otherwise it is queued, stopped, and the queue is run once more in case a
		// place is free, and true reports that it was held.
		if ((threshold == 0) || this.blockCounter.tryStart(startable, threshold))
			return false;

		this.blockCounter.enqueue(startable);
		startable.stop();
		this.blockCounter.startQueued(threshold);

		return true;
	}

	@Override
	public void setTrack(Segment segment)
	{
		// The queue is run again only when the segment was actually waiting.
		if (this.blockCounter.removeWaiting(segment))
			this.blockCounter.startQueued(this.getTrackCount());
	}

	void onLocomotiveChanged(Block oldLoc)
	{
		this.blockCounter.removeStarted(oldLoc);

		StationBlocks blocks = this.getMode();
		StationBlocks updated = blocks.without(oldLoc);

		// without returns the same instance when the block was absent, so setMode runs only for a
		// real removal.
		if (blocks != updated)
			this.setMode(updated);
	}

	void onTypeChanged(Vehicle2 train)
	{
		this.setPosition(this.getPosition().without(train));
	}

	public void releaseBlock(Block block)
	{
		this.blockCounter.release(block);
	}

	@Override
	public void dispose()
	{
		// Blocks are emptied while the adapters are still attached, then listeners are cleared and
		// every waiting entry is started before the superclass dispose.
		this.setMode(StationBlocks.EMPTY);
		this.trainTypeSetter.clearListeners();

		this.blockSetter.clearListeners();
		this.blockCounter.startAll();

		super.dispose();
	}

	final void applyThreshold(int limit)
	{
		this.blockCounter.updateOccupied(this.getMode());
		this.blockCounter.startQueued(limit);
	}
}
