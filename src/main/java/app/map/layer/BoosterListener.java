package app.map.layer;

import app.map.layer.ListenerAdapter;
import app.railway.control.Attribute2;
import app.railway.control.Block2;

class BoosterListener extends ListenerAdapter {
	final BoosterStep booster;

	BoosterListener(BoosterStep booster) {
		this.booster = booster;
	}

	@Override
	public void onRemoved(Block2 element) {
		booster.onCancel();
	}
	
	/**
	 * The cast requires every changed property to be a Block2. A change is handled as an add.
	 */
	@Override
	public void onChanged(Attribute2 prop) {
		onAdded((Block2) prop);
	}
	
	@Override
	public void onUpdated(Block2 element) {
		booster.onCancel();
	}
	
	public void onAdded(Block2 element) {
		// Clearing is queued through execute rather than done inside the callback.
		booster.execute(new CallbackTask(this, element));
	}
}
