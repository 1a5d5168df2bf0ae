package app.station.listeners;

import app.control.ControlInterface;
import app.control.PowerState;
import app.control.Property;
import app.railway.control.ElementId;

public interface SectionListener extends PropertyListener<ControlInterface, Property> {

	/**
	 * Reports a new section; changes to its properties arrive through the PropertyListener
	 * callback.
	 */
	void onAdded(ControlInterface _section);
	
	/**
	 * Updates a section.
	 * @param _section the section
	 * @param _state the new state
	 */
	void onPowerChanged(ControlInterface _section, PowerState _state);
	
	void onRemoved(ControlInterface _item);

	void onIdChanged(ControlInterface _item, ElementId _id, boolean _add);

	/**
	 * Reports a new device status of a section.
	 * @param _section the section
	 */
	void onChanged(ControlInterface _section);

	/**
	 * Reports a new mode of a section.
	 * @param _section the section
	 */
	void onModeChanged(ControlInterface _section);
	
}
