/*
 * Notifier that hands one block and its train sequence to BlockObservers supplied by the
 * ListenerNotifier base, through onSequenceChanged.
 */
package accessory;

import app.railway.control.Block;
import app.railway.control.ListenerNotifier;
import app.railway.control.TrainSequence;
import app.station.listeners.BlockObserver;
import app.util.ImmutableSet;

class LayoutVisitTask extends ListenerNotifier<BlockObserver> {
	final BlockManager owner;
	
	final Block context;
	final TrainSequence callback;
	
	/**
	 * The listener set goes to the base class; block and sequence are fixed here and sent
	 * unchanged to every listener notified.
	 */
	LayoutVisitTask(BlockManager owner, ImmutableSet allListeners,
			Block context, TrainSequence callback) {
		super(allListeners);
		
		this.owner = owner;
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected void notifyListener(BlockObserver listener) {
		// The block manager holds BlockObservers.
		listener.onSequenceChanged(context, callback);
	}
}
