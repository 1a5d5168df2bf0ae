package app.railway.control;

import app.station.listeners.ControlListener;
import app.util.EnumBitSet;
import app.util.Slot;
import accessory.ObjectRegistry;
import accessory.RouteTrackerListener;
import train.net.protocol.DecoderProtocol;

/**
 * Accessory controller: address chain, protocol, device type, target and current state, per-index
 * delays and reservations.
 */
public interface Controller extends Attribute2<LayoutProperty,ControlListener>,ObjectRegistry<AccessoryState4>,BlockRef
{
	/**
	 * Starts empty. As an interface field it is a single instance shared by every implementation.
	 */
	public static final EnumBitSet<AccessoryState4> modeClass = EnumBitSet.noneOf( AccessoryState4.class );

	void addListener( ControlListener li );
	void removeListener( ControlListener li );

	Address2 getAddress();

	ItemType getItemType();

	@Override
	Slot<Controller> getProfile();

	int getIndex();

	boolean isEnabled();

	StateValue getTargetState();

	void reset();

	int getCount();

	boolean setTargetState( StateValue state );

	boolean isActive();

	AddressChain addressChainFor( StateValue s );

	void setRouteTrackerListener( RouteTrackerListener li );

	DecoderProtocol getProtocol();

	AccessoryDeviceType getDeviceType();

	StateValue getState();

	StateValue stateOf( int x );

	StateValue getDefaultState();

	void setProtocol( DecoderProtocol protocol );

	void fireCommand( int first, int second );

	Class<? extends StateValue> getStateClass();

	AddressChain getAddressChain();

	void setAddressChain( AddressChain chain );

	void setDeviceType( AccessoryDeviceType type );

	StateValue resolveState( int x, AccessoryState3 position, boolean primary );

	void setCount( int x );

	void setIndex( int x );

	void applyState( StateValue x );

	boolean setState( StateValue x, boolean primary );

	/**
	 * Sets the state and the target state (the final state of a switch), resp. the state alone
	 * (an intermediate state); true if it changed. AccessoryManager2 calls them.
	 */
	boolean updateStates( StateValue x );
	boolean updateState( StateValue x );

	boolean canSet( StateValue x );
	boolean isCurrent( StateValue x );
	boolean isTarget( StateValue x );
	boolean isSupported( StateValue x );

	/**
	 * reserve and release each take two reservations and report the outcome as a boolean.
	 */
	boolean reserve( Reservation x, Reservation y );
	boolean release( Reservation x, Reservation y );
	void setReservation( Reservation x );
	Reservation getReservation();

	/**
	 * The state the accessory is reset to (the "state" attribute of the project file), the
	 * delay between state changes and the switching time of the output.
	 */
	StateValue getInitialState();
	void setInitialState( StateValue state );
	int getStateDelay();
	void setStateDelay( int stateDelay );
	int getSwitchTime();
	void setSwitchTime( int switchTime );

	/**
	 * Whether the accessory is still busy with a state change (AbstractAccessory implements it).
	 */
	boolean isBusy();
}
