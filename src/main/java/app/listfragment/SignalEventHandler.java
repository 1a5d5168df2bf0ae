/*
 * Relays block events to the detail presenter, acting only when the block is the one the presenter
 * currently shows. Each event maps to one presenter call that refreshes one part of the display.
 * An update of the current block does not redraw it; it clears the presenter's block through
 * setBlock(null).
 */
package app.listfragment;

import app.listfragment.listener.DeferredListener;
import app.railway.control.Block;
import app.railway.control.ElementAttribute;

class SignalEventHandler extends DeferredListener {

	final LocDetailFragment presenter;

	SignalEventHandler(LocDetailFragment presenter) {
		this.presenter = presenter;
	}

	@Override
	protected void onBind(Block signal) {
		if (this.presenter.isCurrentBlock(signal)) {
			this.presenter.showPositionInfo(signal);
		}
	}

	@Override
	protected void onStateChanged(Block signal, ElementAttribute state) {
		if (this.presenter.isCurrentBlock(signal)) {
			this.presenter.showBlockInfo(signal);
		}
	}

	@Override
	protected void onMount(Block signal) {
		if (this.presenter.isCurrentBlock(signal)) {
			this.presenter.showBlockColor(signal);
		}
	}

	@Override
	protected void onUpdate(Block signal) {
		if (this.presenter.isCurrentBlock(signal)) {
			this.presenter.setBlock(null);
		}
	}

	@Override
	protected void onRemove(Block signal) {
		if (this.presenter.isCurrentBlock(signal)) {
			this.presenter.showWaitInfo(signal);
		}
	}

}
