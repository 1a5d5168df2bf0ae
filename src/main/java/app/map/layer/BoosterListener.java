package app.map.layer;

import app.railway.control.AccessoryProperty;
import app.railway.control.Attribute2;
import app.railway.control.Block2;

/**
 * The booster's item listener (Block2's StationListener): property and state changes refresh the
 * step, disposal clears it; the other callbacks of the listener family do nothing.
 */
class BoosterListener extends StationAdapter<Block2, AccessoryProperty> {
	final BoosterStep booster;

	BoosterListener(BoosterStep booster) {
		this.booster = booster;
	}

	@Override
	public void onPropertyChanged(Block2 element, AccessoryProperty property, Object value) {
		booster.onCancel();
	}
	
	/**
	 * The cast requires every changed property to be a Block2. A change is handled as an add.
	 */
	@Override
	public void notifyDisposed(Attribute2 prop) {
		onAdded((Block2) prop);
	}
	
	@Override
	public void onBoosterChanged(Block2 element) {
		booster.onCancel();
	}
	
	public void onAdded(Block2 element) {
		// Clearing is queued through execute rather than done inside the callback.
		booster.execute(new CallbackTask(this, element));
	}

}
