/*
 * Relays segment events from one listener registration to a single ItemRegistry by translating
 * each callback into a registry notification. Only CONTROL_TYPE info changes and LENGTH property
 * changes are passed on, and a disposal notice is routed through onChange, so it reaches the
 * registry as a dispatch.
 */
package accessory;

import app.railway.control.Attribute2;
import app.railway.control.BlockReservation;
import app.railway.control.Direction;
import app.railway.control.InfoCategory;
import app.railway.control.PropertyKey2;
import app.railway.control.Segment;
import app.station.listeners.SegmentListener;

class BlockListenerAdapter extends SegmentListener {

	final	ItemRegistry	block;
	
	
	BlockListenerAdapter(ItemRegistry block) {
		this.block = block;
	}
	
	@Override
	public void onChange(Segment source) {
		block.notifyDispatched(source);
	}
	
	@Override
	public void onDirectionChanged(Segment source, Direction newState) {
		block.notifyStateChanged(source);
	}
	
	@Override
	public void onInfoChanged(Segment source, InfoCategory info) {
		if (info == InfoCategory.CONTROL_TYPE)
			block.notifyControlTypeChanged(source);
	}
	
	@Override
	public void onPropertyChanged(Segment source, PropertyKey2 key, Object value) {
		// The registry's own current state is handed back to it here, not the segment that fired
		// the event.
		if (key == PropertyKey2.LENGTH)
			block.notifyLengthChanged(block.getState());
	}
	
	@Override
	public void onRemoved(Segment source) {
		// Two removal callbacks arrive separately: onRemoved maps to an edit notice, while
		// onSegmentRemoved maps to a removal notice.
		block.notifyEdited(source);
	}
	
	@Override
	public void onSegmentRemoved(Segment source) {
		block.notifyRemoved(source);
	}
	
	@Override
	public void onReservationChanged(Segment source, BlockReservation state) {
		block.notifyChanged(source);
	}
	
	@Override
	public void notifyDisposed(Attribute2 aspect) {
		onChange((Segment) aspect);
	}
}
