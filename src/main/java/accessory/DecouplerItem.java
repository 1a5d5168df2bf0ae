/*
 * Decoupler accessory whose type definition is stored as a layout property and decides whether it
 * pulses. For a pulse decoupler, INACTIVE cannot be set directly, repeating the current state
 * resets it to INACTIVE, and applying ACTIVE goes to the router delayed with index 0, while other
 * states go at once. A non-pulse decoupler is always sent delayed with its own index.
 */
package accessory;

import app.railway.control.DecouplerState;
import app.railway.control.DecouplerType;
import app.railway.control.ItemType;
import app.railway.control.LayoutItem;
import app.railway.control.LayoutProperty;
import app.railway.control.StateValue;

public class DecouplerItem extends MappedAccessory implements LayoutItem
{
  public DecouplerItem(String address, String description, DecouplerType definition)
  {
    super(address, description, DecouplerState.INACTIVE, definition.getStateMapping());
    putRawProperty(LayoutProperty.DECOUPLER_TYPE, definition);
  }

  @Override
  public boolean canSet(StateValue newState)
  {
    // Example: a pulse decoupler rejects INACTIVE but accepts ACTIVE, while a non-pulse one
    // accepts any valid state.
    return (newState.isValid()) && ((newState != DecouplerState.INACTIVE) || (!getDefinition().isPulse()));
  }

  @Override
  public final DecouplerState stateOf(int stateCode)
  {
    return DecouplerState.fromValue(stateCode);
  }

  @Override
  public final boolean updateStates(StateValue newState)
  {
    if ((!newState.isNone()) && (getDefinition().isPulse()) && (getState() == newState)) {
      return super.updateStates(DecouplerState.INACTIVE);
    }
    return super.updateStates(newState);
  }

  @Override
  public final void applyState(StateValue newState)
  {
    RouteTrackerListener router = this.owner;
    // With no owning router, the state is applied locally and at once.
    if (router == null)
      updateStates(newState);
    else {
      int stateIndex;
      if (getDefinition().isPulse()) {
        if (newState != DecouplerState.ACTIVE) {
          router.setAccessoryState(this, newState);
          return;
        }

        stateIndex = 0;
      } else {
        stateIndex = getIndex();
      }

      router.setAccessoryStateDelayed(this, newState, stateIndex);
    }
  }

  @Override
  public final DecouplerType getDefinition()
  {
    return getPropertyAs(LayoutProperty.DECOUPLER_TYPE, DecouplerType.class);
  }

  @Override
  public final ItemType getItemType()
  {
    return ItemType.DECOUPLER;
  }

  @Override
  public final Class<DecouplerState> getStateClass()
  {
    return DecouplerState.class;
  }

  @Override
  public String toString()
  {
    String desc = getName();
    String loc = getDescription();
    // The capacity is a size hint of 10 characters for the address and separators, plus the name
    // and description. The description part is appended only when it is non-empty.
    StringBuilder buf = new StringBuilder(10 + desc.length() + loc.length());
    AbstractAccessory.appendAddress(buf, getAddressChain());
    buf.append(" : ");
    buf.append(desc);
    if (loc.length() > 0) {
      buf.append(" / ");
      buf.append(loc);
    }
    return buf.toString();
  }
}
