/*
 * Callback contract that is both a RailwayModel and an ItemMatcher over ControlInterface, Property
 * and BlockListener. It adds four notifications, each naming the ControlInterface it concerns:
 * status, speed step with direction, function group, and decoder power state.
 */
package app.railway.control;

import app.control.ControlInterface;
import app.util.HttpStatus;
import app.control.Property;
import app.device.model.DeviceGroup;
import app.station.listeners.BlockListener;
import app.control.PowerState;

public interface LocoEventListener extends RailwayModel, ItemMatcher<ControlInterface, Property, BlockListener> {

	void onStatus(ControlInterface controlInterface, HttpStatus status);

	void onSpeedStep(ControlInterface locomotive, ElementId speedStep, boolean forward);

	void onFunction(ControlInterface controlInterface, DeviceGroup data);

	void onDecoderData(ControlInterface controlInterface, PowerState state);

}
