/*
 * Accessory for a single light that stores its style, connected direction and LED color as layout
 * properties. It maps between its one address and on/off states. resolveState reports ON only when
 * the requested number is this light's address and the position equals the connected direction.
 * addressChainFor turns a state back into an address that carries either that direction or its
 * opposite.
 */
package app.railway.control;

import accessory.AbstractAccessory;

/**
 * Light signal which can show any color and has corresponding accessories to change
 * the signal.
 * 
 * 
 */
public class LightSignal extends AbstractAccessory implements Signal2
{
	public LightSignal(String id, String name, StateValue initialState, LightType style) 
	{
		super(id, name, initialState, AccessoryDeviceType.DEFAULT);
		this.putRawProperty(LayoutProperty.LIGHT_TYPE, style);
		// The connected direction starts at Signal2.DEFAULT_COLOR and the LED color at yellow;
		// setColor and setPosition later replace them through updateProperty.
		this.putRawProperty(LayoutProperty.CONNECTED_STATE, Signal2.DEFAULT_COLOR);
		this.putRawProperty(LayoutProperty.COLOR, LedColor.YELLOW);
	}

	@Override
	public final StateValue resolveState(int number, AccessoryState3 position, boolean isDefault) 
	{
		Address2 adr = getAddress();
		// A different address number yields NoState.NO rather than OFF, and a matching number
		// yields ON or OFF depending on whether the position equals getColor().
		return 
		(adr.getNumber() == number) 
		? 
		((position == this.getColor()) ? AccessoryState2.ON : AccessoryState2.OFF) 
		: NoState.NO;
	}
	
	@Override
	public final ItemType getItemType() 
	{
		return ItemType.LIGHT;
	}

	@Override
	public final AddressChain addressChainFor(StateValue state) 
	{
		AddressChain adr = getAddressChain();
		// Without a chain, or with a zero head address, no address can be built and null is
		// returned.
		if (adr == null || adr.isZero()) 
		{
			return null;
		}
		Address2 single = adr.getAddress();
		// Only the head address number is used. A state with value 0 is sent with the opposite of
		// the connected direction, and any other value is sent with the direction itself; so state
		// value 1 on address 12 gives a one-link chain of 12 with getColor().
		AccessoryState3 color = this.getColor();
		// state 0 addresses the opposite direction
		return AddressChain.of(single.getNumber(), state.getValue() == 0 ? color.opposite() : color);
	}

	@Override
	public final void setColor(AccessoryState3 color) 
	{
		this.updateProperty(LayoutProperty.CONNECTED_STATE, color);
	}
	
	@Override
	public final AccessoryState3 getColor() 
	{
		return this.getPropertyAs(LayoutProperty.CONNECTED_STATE, AccessoryState3.class);
	}

	@Override 
	public final LedColor getPosition() 
	{
		return this.getPropertyAs(LayoutProperty.COLOR, LedColor.class);
	}

	@Override
	public final Class<? extends StateValue> getStateClass() 
	{
		return AccessoryState2.class;
	}
	
	@Override
	public final void setPosition(LedColor c) 
	{
		this.updateProperty(LayoutProperty.COLOR, c);
	}

	/**
	 * Specifies the accessories style.
	 */
	@Override
	public final LightType getStyle() 
	{
		return this.getPropertyAs(LayoutProperty.LIGHT_TYPE, LightType.class);
	}
	

	@Override
	public final AccessoryState2 stateOf(int number) 
	{
		return AccessoryState2.fromValue(number);
	}
}
