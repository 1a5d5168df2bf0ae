/*
 * Contract of an element typed by CarProperty and observed by CarListeners. It registers
 * CarCategory values and also acts as VehicleControl and RouteController. It exposes routes, speed
 * profile, permissions, length and capacity, and takes an owner and a trip provider. It also
 * reserves or releases Target ranges, each reservation call returning a boolean.
 */
package app.railway.control;

import accessory.ObjectRegistry;
import accessory.TrackBlockHandler;
import train.net.protocol.Address;
import app.flow.path.TripProvider;
import app.station.listeners.CarListener;
import app.util.EnumBitSet;
import app.util.Slot;

public interface TrackBlock extends Attribute2<CarProperty, CarListener>, ObjectRegistry<CarCategory>, VehicleControl, RouteController {

	/**
	 * As an interface field it is implicitly public, static and final, and it starts with no
	 * CarCategory set.
	 */
	final EnumBitSet<CarCategory> CATEGORIES = EnumBitSet.noneOf(CarCategory.class);
	
	public abstract boolean isOccupied();
	public RouteChain getRoutes();
	@Override
	public SpeedProfile getFunctionState();
	public CarType2 getCarType();
	public int getCapacity();
	TripProvider getTripProvider();
	public Target getSignal();
	public abstract void setPermissions(PermissionSet permission);
	public abstract void setSpeedProfile(SpeedProfile result);
	public abstract void setRoutes(RouteChain result);
	@Override
	public abstract void setModel(Address newModel);
	public abstract void setOwner(TrackBlockHandler listener);
	public abstract void setTripProvider(TripProvider tripProvider2);
	public abstract void addListener(CarListener listener);
	boolean setControlMode(ControlMode mode);
	public abstract boolean reserve(Target target);
	public abstract boolean reserveRange(Target last, Target newRegion);
	public abstract boolean releaseRange(Target last, Target next);
	public abstract void removeListener(CarListener listener);
	public abstract void setSpeedLimit(float maxSpeed);
	@Override
	public abstract Slot<TrackBlock> getProfile();
	Address getController();
	public abstract PermissionSet getPermissions();
	float getLength();
	/** The car's functions (names, as Locomotive.getFunctions). */
	IndexedTable getFunctions();
	/** Switches function {@code index} of the car (through its owner when it has one). */
	void setFlag(int index, boolean on);
	/** The ACTIVE (enabled) state of the car. */
	boolean isOn();

}
