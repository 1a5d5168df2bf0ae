/*
 * Relays locomotive events to the detail presenter and ignores any item that is not the
 * presenter's current locomotive. Each event refreshes a different part of the display. A
 * selection clears the current locomotive, and a TRAIN property change switches the presenter to
 * the item's train.
 */
package app.listfragment;

import app.listfragment.listener.DeferredItemListener;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveProperty;

class TrainEventHandler extends DeferredItemListener {

	final LocDetailFragment presenter;

	TrainEventHandler(LocDetailFragment presenter) {
		this.presenter = presenter;
	}

	@Override
	protected void onItemValueChanged(Locomotive2 item, int speed) {
		if(this.presenter.isCurrentLoc(item)) {
			this.presenter.showFunctionStates(item, speed);
		}
	}

	@Override
	protected void onItemPropertyChanged(Locomotive2 item, LocomotiveProperty property) {
		if (this.presenter.isCurrentLoc(item)) {
			// TRAIN and FUNCTIONS_INFO get targeted updates; any other property redraws the whole
			// locomotive through showLoc.
			switch(property) {
				case TRAIN:
					this.presenter.setTrain(item.getFunctions2());
					break;
				case FUNCTIONS_INFO:
					this.presenter.showFunctions(item);
					break;
				default:
					this.presenter.showLoc(item);
					break;
			}
		}
	}

	@Override
	protected void onItemFocused(Locomotive2 item) {
		if (this.presenter.isCurrentLoc(item)) {
			this.presenter.showRealSpeed(item);
			this.presenter.showSpeeds   (item);
		}
	}

	@Override
	protected void onItemHidden(Locomotive2 item) {
		// Skipped while isAutoPilot is true. SeekBarHandler turns autopilot on for the length of a
		// seek bar drag, so the shown speed is not overwritten under the user's thumb.
		if (this.presenter.isCurrentLoc(item) && !this.presenter.isAutoPilot()) {
			this.presenter.showSpeed (item);
			this.presenter.showSpeeds(item);
		}
	}

	@Override
	protected void onItemShown(Locomotive2 item) {
		if (this.presenter.isCurrentLoc(item)) {
			this.presenter.showTurnIcon(item);
			// Position info comes from the presenter's current block, not from the item itself.
			this.presenter.showPositionInfo (this.presenter.getBlock());
		}
	}

	@Override
	protected void onItemSelected(Locomotive2 item) {
		if (this.presenter.isCurrentLoc(item)) {
			this.presenter.setLoc(null);
		}
	}

	@Override
	protected void onItemDeleted(Locomotive2 item) {
		if (this.presenter.isCurrentLoc(item)) {
			this.presenter.showTotals  (item);
			this.presenter.showPositionInfo(this.presenter.getBlock());
		}
	}

}
