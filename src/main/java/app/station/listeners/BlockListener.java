package app.station.listeners;

import app.control.ControlInterface;
import app.control.Property;
import app.railway.control.ElementId;
import app.railway.control.RailwayModel;

/**
 * Model and block events. onAdded reports the model itself; every other callback names a block
 * within a model.
 */
public interface BlockListener extends Listener {

	/*
	 * Model.
	 */
	
	void onAdded(RailwayModel _model);
	
	/**
	 * Adds a new block.
	 * @param _model the model
	 * @param _block the block
	 */
	void onBlockAdded(RailwayModel _model, ControlInterface _block);

	/**
	 * Updates a property.
	 * @param _model the model
	 * @param _block the block
	 * @param _property the property
	 * @param _value the new value
	 */
	void onBlockPropertyChanged(RailwayModel _model, ControlInterface _block, Property _property, Object _value);

	/**
	 * Removes a block.
	 * @param _model the model
	 * @param _block the block
	 */
	void onBlockRemoved(RailwayModel _model, ControlInterface _block);
	
	/**
	 * Updates a block.
	 * @param _model the model
	 * @param _block the block
	 */
	void onBlockUpdated(RailwayModel _model, ControlInterface _block);

	/**
	 * Updates an id.
	 * @param _model the model
	 * @param _block the block
	 * @param _id the id
	 * @param _add the flag
	 */
	void onBlockIdChanged(RailwayModel _model, ControlInterface _block, ElementId _id, boolean _add);

	
}
