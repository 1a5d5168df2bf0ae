/*
 * Abstract adapter for BlockListener whose five block callbacks are all no-ops, so a subclass
 * overrides only the events it uses. The model-level onAdded is not defined in this class, which
 * stays abstract.
 */
package app.station.listeners;

import app.control.ControlInterface;
import app.control.Property;
import app.railway.control.ElementId;
import app.railway.control.RailwayModel;

public abstract class BaseBlockListener extends ListenerAdapter implements BlockListener {

	/**
	 * Creates a new {@code BaseBlockListener} instance.
	 */
	public BaseBlockListener() {
		// nothing
	}

	@Override
	public void onBlockAdded(RailwayModel _model, ControlInterface _block) {
		// empty implementation
	}

	@Override
	public void onBlockPropertyChanged(RailwayModel _model, ControlInterface _block, Property _property, Object _value) {
		// empty implementation
	}

	@Override
	public void onBlockRemoved(RailwayModel _model, ControlInterface _block) {
		// empty implementation
	}

	@Override
	public void onBlockUpdated(RailwayModel _model, ControlInterface _block) {
		// empty implementation
	}

	@Override
	public void onBlockIdChanged(RailwayModel _model, ControlInterface _block, ElementId _id, boolean _add) {
		// empty implementation
	}

}
