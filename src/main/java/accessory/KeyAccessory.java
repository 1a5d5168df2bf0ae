/*
 * Accessory bound to one address and one interface slot. Its state is the AccessoryState3 decoded
 * from a raw value, and resolveState returns the state it is given. addressChainFor offers the
 * configured chain only for a direction that matches.
 */
package accessory;

import app.control.InterfaceSlot;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.AccessoryState3;
import app.railway.control.Address2;
import app.railway.control.AddressChain;
import app.railway.control.ItemType;
import app.railway.control.LayoutProperty;
import app.railway.control.StateValue;

public final class KeyAccessory extends AbstractAccessory
{
  
  public KeyAccessory(RouteTrackerListener rf, 
      Address2 a, AccessoryDeviceType ck, 
          InterfaceSlot m)
  {
    // The accessory's direction is taken from the address itself.
    super("", "KeyAccessory", 
        a.getDirection(), ck);
    // The address chain holds just the one given address.
    setProperty(LayoutProperty.ADDRESS,
        AddressChain.of(a));
    setProperty(LayoutProperty.INTERFACE, m);
    setOwner(rf);
  }

  
  public AccessoryState3
    filterKey(int v, AccessoryState3 acv, 
        boolean c)
  {
    return acv;
  }
  
  @Override
  public StateValue resolveState(int v, 
      AccessoryState3 sk, boolean s)
  {
    filterKey(v, sk, s);
    return sk;
  }
  
  
  @Override
  public AccessoryState3 stateOf(int v)
  {
    return AccessoryState3.fromValue(v);
  }
  
  
  @Override
  public AddressChain addressChainFor(StateValue d)
  {
    AddressChain ln = getAddressChain();
    // With no address chain set there is nothing to offer.
    if (ln == null)
      return null;
    Address2 cq = ln.getAddress();
    // A zero address, or one whose direction is not the same object as d, gives null. For example,
    // a chain on FORWARD asked for BACKWARD yields null.
    boolean b = cq.isZero() 
            || cq.getDirection() != d;
    if (b)
      return null;
    return ln;
  }
  

  @Override
  public ItemType getItemType()
  {
    return ItemType.UNKNOWN;
  }

  
  @Override
  public Class<? extends StateValue> getStateClass() 
  {
    return AccessoryState3.class;
  }
  
  
  @Override
  public String toString()
  {
    return "Key accessory: " + getAddressChain();
  }
}
