/*
 * Car is a concrete AbstractCar that creates its route, lane, speed and motion helpers at
 * construction. It reacts to property changes by passing the new value to the matching helper
 * before the superclass handles the change. When the car has an owning handler, value writes go to
 * that handler; otherwise they are applied locally. A write to an address other than the current
 * function count then makes the car resample its speed profile. On dispose the helpers are
 * stopped, cancelled and cleared before the superclass disposes.
 */
package accessory;

import app.flow.path.RouteMessage;
import app.railway.control.CarProperty;
import app.railway.control.CarType2;
import app.railway.control.Fuel;
import app.railway.control.PermissionSet;
import app.railway.control.Position;
import app.railway.control.RouteChain;
import app.railway.control.Platform;
import app.railway.control.SpeedProfile;
import app.railway.control.StepPlan;
import app.railway.control.TrackBlock;
import app.railway.control.Target;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Car extends AbstractCar {

	
	private static Logger log = Logger.getLogger(Car.class.getName());
	
	private final ListenerBroadcaster routeSetter;
	private final ActionDispatcher laneHandler;
	private final SpeedController<TrackBlock> speedHandler;
	private final MotionTracker<TrackBlock> permissionHandler;
	
	public Car(String anID, String aComment, CarType2 aProto, boolean isDouble) {
		super(anID, aComment, aProto, isDouble);
		
		routeSetter = new ListenerBroadcaster(new RouteAdapter(this));
		laneHandler = new ActionDispatcher(new RouteListenerAdapter(this));
		speedHandler = new SpeedController<>(this, new VehicleListener2(this, this));
		permissionHandler = new CarMotionTracker(this, this);
	}
	
	/**
	 * Only the new permission set is used. The log line is written only when the dispatcher's
	 * update returns true and FINER logging is on.
	 */
	private void onLanesChanged(PermissionSet oldSections, PermissionSet newSections) {
		if (laneHandler.update(newSections, null) && log.isLoggable(Level.FINER))
			log.finer("Lanes changed for car " + getName());
	}
	
	private void onRoutesChanged(RouteChain oldRoutes, RouteChain newRoutes) {
		routeSetter.update(newRoutes, null);
	}
	
	private void onSpeedChanged(StepPlan oldSpeed, StepPlan newSpeed) {
		// Both step plans are ignored. The limit is recomputed from the current speed, with NaN as
		// the brake deceleration.
		setSpeedLimit(getSpeed(), Float.NaN);
	}
	
	private void clearLanes() {
		laneHandler.clearListeners();
	}
	
	/**
	 * Resamples the speed profile to the new count and keeps the closest
	 * speed step.
	 */
	private void updateSpeedInfo(int fnCount) {
		SpeedProfile profile = getFunctionState();
		// Nothing happens when there is no profile, or when the profile already has fnCount + 1
		// entries. For example, fnCount 14 and a profile of length 15 return at once.
		if (profile == null || profile.length() == fnCount + 1)
			return;
		int facing = getPriority();
		SpeedProfile newProfile = SpeedProfile.resample(profile, fnCount);
		// Looks up, in the resampled profile, the speed that the old profile held at the current
		// priority, so the chosen step stays close to the old one.
		int limited = newProfile.findIndex(profile.speedAt(facing), 5F);
		// The owner is read once, so the null check and the calls use the same reference.
		TrackBlockHandler system = owner;
		if (system != null) {
			system.removeItem(this, CarProperty.SPEED_INFO, newProfile);
			system.setIndex(this, limited);
		} else {
			updateProperty(CarProperty.SPEED_INFO, newProfile);
			isFlagSet(limited);
		}
	}
	
	void removeRoute(Platform route) {
		RouteChain oldRoutes = getRoutes();
		RouteChain newRoutes = oldRoutes.remove(route);
		// setRoutes is skipped when remove returns the same instance it was given.
		if (oldRoutes != newRoutes)
			setRoutes(newRoutes);
	}
	
	
	@Override
	protected void firePropertyChanged(CarProperty property, Object newValue) {
		switch (property) {

		case ACCELERATION:
			onSpeedChanged((StepPlan) newValue, getDecoderConfig());
			break;
		case DECELERATION:
			onSpeedChanged((StepPlan) newValue, getConfig());
			break;
		case DECODER:
		case ADDRESS:
		case INTERFACE:
			recalculate();
			break;
		case ROUTES:
			// After the route broadcaster has the new chain, the current route message is reset to
			// EMPTY.
			onRoutesChanged((RouteChain) newValue, getRoutes());
			setRoute(RouteMessage.EMPTY);
			break;
		case PERMISSIONS:
			onLanesChanged((PermissionSet) newValue, getPermissions());
			break;
		default: break;
		}
		// The superclass is notified for every property, including the ones handled above.
		super.firePropertyChanged(property, newValue);
	}
	
	@Override
	protected void onPositionChanged(Position pos) {
		Fuel.updateFromSensor(this, pos);
	}
	
	@Override
	protected void onSpeedChange(float speed, float limit) {
		setSpeedLimit(speed, limit);
	}
	
	@Override
	protected final void setValues(int address, int value) {
		// Computed before the value is written. A write to an address equal to the current
		// function count never triggers a resample.
		boolean mayChangeInfo = address != getFunctionCount(); 
		TrackBlockHandler system = owner;
		if (system != null)
			system.setPosition(this, address, value);
		else
			isSpeedAllowed(address, value);
		if (mayChangeInfo)
			updateSpeedInfo(address);
	}
	
	@Override
	public void dispose() {
		// Speed control stops and motion tracking is cancelled before lane listeners are cleared
		// and the superclass disposes.
		speedHandler.stop();
		permissionHandler.cancel();
		clearLanes();
		super.dispose();
	}
	
	@Override	
	protected void notifyDecoderStep(int direction) {
		// The motion tracker sees the direction and the speed controller is finished before the
		// superclass handles the step.
		permissionHandler.onSpeed(direction);
		speedHandler.onFinished();
		super.notifyDecoderStep(direction);
	}
	
	void addEffect(Target effect) {
		// a lane that is gone is dropped from the permissions
		setPermissions(getPermissions().without(effect));
	}
	
	protected void setSpeedLimit(float endSpeed, float brakeDecel) {
		// A negative end speed maps to block -1. Any other speed is converted by
		// SignalUtils2.countAtPercent.
		int directedBlock = endSpeed < 0 ? -1 : SignalUtils2.countAtPercent(this, endSpeed);
		speedHandler.start(directedBlock, brakeDecel);
	}	
}
