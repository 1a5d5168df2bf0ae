/*
 * Watches lane events and refreshes the owning ListFragment. Lane additions, attaches and detaches
 * rebuild the whole list. Property changes redraw one item or the whole list, or are ignored, as
 * the note in onPropertyChanged describes. Every update is posted to the main thread.
 */
package app.listfragment;

import app.ui.MainThread;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveProperty;
import app.railway.control.TrackSectionFactory;
import app.station.listeners.BaseLaneListener;

class LocDetailListener extends BaseLaneListener {

	final ListFragment owner;

	LocDetailListener(ListFragment owner) {
		super();

		this.owner = owner;
	}

	final void refresh() {
		final ListFragment self = this.owner;

		// MainThread.post runs updateAdapter on the main thread, and each event queues its own
		// full update.
		MainThread.post(() -> self.updateAdapter());
	}


	@Override
	public void onAdded(TrackSectionFactory lane) {
		refresh();
	}


	@Override
	public void onAttached(final TrackSectionFactory lane, final Locomotive2 loc) {
		refresh();
	}

	@Override
	public void onDetached(TrackSectionFactory lane, Locomotive2 loc) {
		refresh();
	}

	@Override
	public void onPropertyChanged(TrackSectionFactory lane, Locomotive2 loc, LocomotiveProperty lp, Object v) {
		// Name, description and image changes redraw only that loc's item. Other properties
		// trigger a full refresh only for ACTIVE (isActive); otherwise they are ignored.
		if (lp == LocomotiveProperty.NAME || lp == LocomotiveProperty.DESCRIPTION
				|| lp == LocomotiveProperty.IMAGE) {
			final ListFragment self = this.owner;
			MainThread.post(() -> self.refreshItem(loc));
		} else if (lp.isActive()) {
			refresh();
		}
	}
}
