/*
 * Concrete no-op lane listener: each overridden callback does nothing. It covers section addition,
 * locomotive attach, detach and property events, mode changes, and data, aspect and placement
 * reports. Subclasses override only what they need.
 */
package app.station.listeners;

import app.control.ControlInterface;
import app.railway.control.Aspect;
import app.railway.control.Block;
import app.railway.control.GroupSide;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveProperty;
import app.railway.control.TrackSectionFactory;
import app.railway.control.TrainSequence;

public class BaseLaneListener extends ListenerAdapter implements LaneListener {

	/**
	 * Creates a new {@code BaseLaneListener} instance.
	 */
	public BaseLaneListener() {
		// nothing
	}

	@Override
	public void onDataReceived(ControlInterface _inf, int _opc, int _sensor, int _data) {
		// empty implementation
	}

	/**
	 * A mode change carries only an integer id, with no section or locomotive.
	 */
	@Override
	public void onModeChanged(int _id) {
		// empty implementation
	}

	@Override
	public void onAdded(TrackSectionFactory _mgr) {
		// empty implementation
	}

	@Override
	public void onAttached(TrackSectionFactory _block, Locomotive2 _loc) {
		// empty implementation
	}


	@Override
	public void onPropertyChanged(TrackSectionFactory _block, Locomotive2 _loc, LocomotiveProperty _sensorProperty, Object _value) {
		// empty implementation
	}

	@Override
	public void onDetached(TrackSectionFactory _block, Locomotive2 _loc) {
		// empty implementation
	}

	/**
	 * Aspect reports name the block and the group side the aspect applies to.
	 */
	@Override
	public void onAspect(Block _block, GroupSide _side, Aspect _aspect) {
		// empty implementation
	}

	@Override
	public void onPlacement(Block _block, TrainSequence _sequence) {
		// empty implementation
	}

}
