package accessory;

import app.railway.control.Attribute2;
import app.railway.control.BlockReservation;
import app.railway.control.Direction;
import app.railway.control.InfoCategory;
import app.railway.control.PropertyKey2;
import app.railway.control.Segment;
import app.station.listeners.BlockListenerBase;

/**
 * Translates block listener callbacks into the matching ItemRegistry notifications.
 */
class BlockListenerAdapter extends BlockListenerBase {

	final	ItemRegistry	block;
	
	
	BlockListenerAdapter(ItemRegistry block) {
		this.block = block;
	}
	
	@Override
	public void onDispatch(Segment source) {
		block.notifyDispatched(source);
	}
	
	@Override
	public void onStateChange(Segment source, Direction newState) {
		block.notifyStateChanged(source);
	}
	
	@Override
	public void onControlTypeChanged(Segment source, InfoCategory info) {
		// Only the CONTROL_TYPE category is forwarded; every other info change is ignored.
		if (info == InfoCategory.CONTROL_TYPE)
			block.notifyControlTypeChanged(source);
	}
	
	@Override
	public void onPropertyChanged(Segment source, PropertyKey2 key, Object value) {
		// Only LENGTH changes are forwarded, and they report block.getSection() rather than
		// source.
		if (key == PropertyKey2.LENGTH)
			block.notifyLengthChanged(block.getSection());
	}
	
	@Override
	public void onUpdate(Segment source) {
		block.notifyEdited(source);
	}
	
	@Override
	public void onRemove(Segment source) {
		block.notifyRemoved(source);
	}
	
	@Override
	public void onChange(Segment source, BlockReservation state) {
		block.notifyChanged(source);
	}
	
	@Override
	public void onEvent(Attribute2 aspect) {
		// Treated as a dispatch; the cast throws ClassCastException if aspect is not a Segment.
		onDispatch((Segment) aspect);
	}
}
