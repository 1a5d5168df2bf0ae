/*
 * Reacts to block events on behalf of an ItemGroup, turning each change into a group start, a stop
 * or a posted task. Train changes and disposals are not handled inline but posted to the group as
 * RefreshTask and ReleaseTask.
 */
package app.map.layer;

import app.railway.control.Attribute2;
import app.railway.control.Block;
import app.railway.control.ElementAttribute;
import app.railway.control.TrackItemSet;
import app.railway.control.TrainSequence;
import app.station.listeners.EmptyBlockListener;

class ItemListener extends EmptyBlockListener {
	final ItemGroup group;

	ItemListener(ItemGroup group) {
		super();

		this.group = group;
	}

	/** @see EmptyBlockListener#onTrackChanged(Block) */
	@Override
	public void onTrackChanged(Block train) {
		this.group.start();
	}

	/** @see EmptyBlockListener#onAttributeChanged(Block, ElementAttribute, Object) */
	@Override
	public void onAttributeChanged(Block train, ElementAttribute key, Object value) {
		// TYPE and STATION stop the group; ACTIVE, DIRECTION and BOOSTER start it; any other
		// attribute is ignored.
		switch (key) {
		case TYPE:
		case STATION: {
			this.group.stop();
			break;
		}
		case ACTIVE:
		case DIRECTION:
		case BOOSTER: {
			this.group.start();
			break;
		}
		default:
			break;
		}
	}

	/** @see EmptyBlockListener#onTrainChanged(Block, TrainSequence) */
	@Override
	public void onTrainChanged(Block train, TrainSequence schedule) {
		this.group.post(new RefreshTask(this, train));
	}

	/** @see EmptyBlockListener#onItemsChanged(Block, TrackItemSet) */
	@Override
	public void onItemsChanged(Block train, TrackItemSet route) {
		this.group.stop();
	}

	/** @see EmptyBlockListener#notifyDisposed(Attribute2) */
	@Override
	public void notifyDisposed(Attribute2 property) {
		// Disposal goes through dispatchItem, so the released block reaches the group only by a
		// posted ReleaseTask.
		dispatchItem((Block)property);
	}

	@Override
	public void dispatchItem(Block value) {
		this.group.post(new ReleaseTask(this, value));
	}

}
