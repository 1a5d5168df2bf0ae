package app.station.listeners;

import app.railway.control.Attribute2;
import app.railway.control.Block;
import app.railway.control.ElementAttribute;
import app.railway.control.RailwayModel;
import app.railway.control.TrackItemSet;
import app.railway.control.TrainSequence;

/**
 * Block events; callbacks do nothing until overridden.
 */
public abstract class EmptyBlockListener extends BaseBlockListener {

	/**
	 * Creates a new {@code EmptyBlockListener} instance.
	 */
	public EmptyBlockListener() {
		// nothing
	}

	public void onAdded(RailwayModel _model) {
		// empty implementation
	}

	public void onItemChanged(Block _block) {
		// empty implementation
	}

	public void onAttributeChanged(Block _block, ElementAttribute _attribute, Object _value) {
		// empty implementation
	}

	public void onPlanChanged(Block _block, TrainSequence _sequence) {
		// empty implementation
	}

	public void onRouteChanged(Block _block, TrackItemSet _items) {
		// empty implementation
	}

	public void onChanged(Attribute2 _item) {
		// empty implementation
	}

	public void dispatchItem(Block _block) {
		// empty implementation
	}

}
