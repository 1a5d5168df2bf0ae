/*
 * Implements PropertyListener for Segment items and gives no-op bodies to two families of
 * callbacks. One family is sent by a single train about itself; the other is sent by an
 * ElementBuilder, which names itself as the manager. Keeping both in one class lets a single
 * subclass be registered with a train and with its manager. notifyDisposed keeps
 * PropertyListener's empty default, so a subclass that wants onSegmentRemoved to run must override
 * notifyDisposed and call it there.
 */
package app.station.listeners;

import app.railway.control.BlockReservation;
import app.railway.control.Direction;
import app.railway.control.ElementBuilder;
import app.railway.control.InfoCategory;
import app.railway.control.PropertyKey2;
import app.railway.control.Segment;
import app.railway.control.StopIssue;

/**
 * Segment (train) events. Every callback does nothing until a subclass overrides it. A train
 * (AbstractVehicle) sends: onPropertyChanged, onChange when it starts moving, onRemoved when it
 * stops, onReservationChanged (previous blocks), onDirectionChanged (previous direction),
 * onInfoChanged, onStopIssue, and notifyDisposed when it is disposed (listeners pass that on to
 * onSegmentRemoved).
 */
public abstract class SegmentListener implements PropertyListener<Segment, PropertyKey2> {

	/**
	 * Creates a new {@code SegmentListener} instance.
	 */
	public SegmentListener() {
		// nothing
	}

	/**
	 * Implements PropertyListener.onPropertyChanged. The value is untyped and its runtime type
	 * follows the PropertyKey2 passed, so check it before casting.
	 */
	public void onPropertyChanged(Segment _segment, PropertyKey2 _key, Object _value) {
		// empty implementation
	}

	/**
	 * Reports a changed segment.
	 */
	public void onChange(Segment _segment) {
		// empty implementation
	}

	/**
	 * Reports a removed segment.
	 */
	public void onRemoved(Segment _segment) {
		// empty implementation
	}

	/*
	 * The train manager's events (ElementBuilder.addListener; TrainManager sends them).
	 */

	/**
	 * Reports a property change, with the manager of the segment.
	 */
	public void propertyChanged(ElementBuilder _manager, Segment _segment, PropertyKey2 _key, Object _value) {
		// empty implementation
	}

	/**
	 * Manager callbacks pass the ElementBuilder first, so one listener attached to several
	 * managers can tell which one reported.
	 */
	public void onTrainAdded(ElementBuilder _manager, Segment _train) {
		// empty implementation
	}

	public void onTrainRemoved(ElementBuilder _manager, Segment _train) {
		// empty implementation
	}

	/**
	 * Names no train, so an override must read the manager's whole state again.
	 */
	public void onTrainsChanged(ElementBuilder _manager) {
		// empty implementation
	}

	/**
	 * Reports a train's new blocks: the previous reservation and whether its direction changed.
	 */
	public void onBlocksChanged(ElementBuilder _manager, Segment _train, BlockReservation _previous, boolean _directionChanged) {
		// empty implementation
	}

	/**
	 * Overloaded by onDesiredSpeedChanged(Segment, float) further down. An override must match the
	 * exact parameter list, or it adds a new overload that is never called.
	 */
	public void onDesiredSpeedChanged(ElementBuilder _manager, Segment _train) {
		// empty implementation
	}

	public void onTrainStep(ElementBuilder _manager, Segment _train) {
		// empty implementation
	}

	/**
	 * Only the train is passed, so an override reads the new route state from the train itself.
	 */
	public void onRouteStateChanged(ElementBuilder _manager, Segment _train) {
		// empty implementation
	}

	/**
	 * Reports the train's new block reservation.
	 */
	public void onReservationChanged(Segment _segment, BlockReservation _previous) {
		// empty implementation
	}

	public void onDirectionChanged(Segment _segment, Direction _previous) {
		// empty implementation
	}

	public void onInfoChanged(Segment _segment, InfoCategory _category) {
		// empty implementation
	}

	/**
	 * A subclass that also declares ObjectListener gets handleVehicle(Segment) from this class. It
	 * must still supply handleIssue, because this method has a different name.
	 */
	public void onStopIssue(Segment _segment, StopIssue _issue) {
		// empty implementation
	}

	/** The desired speed changed (previous value given). */
	public void onDesiredSpeedChanged(Segment _segment, float _previous) {
		// empty implementation
	}

	/** The real speed changed (previous value given). */
	public void onSpeedChanged(Segment _segment, float _previous) {
		// empty implementation
	}

	/** A stop was requested with a negative speed (the train is halted before it reverses). */
	public void handleVehicle(Segment _segment) {
		// empty implementation
	}

	/**
	 * The train is gone: what listeners call from notifyDisposed to let it go.
	 */
	public void onSegmentRemoved(Segment _segment) {
		// empty implementation
	}

}
