/*
 * Decoupler item that watches its own property changes: a new DECOUPLER_TYPE value goes to a hook
 * before the parent fires the change as usual.
 */
package accessory;

import app.railway.control.DecouplerType;
import app.railway.control.LayoutProperty;

public final class DecouplerItemWithConfig extends DecouplerItem
{
  public DecouplerItemWithConfig(String address, String description, DecouplerType definition)
  {
    super(address, description, definition);
  }

  private void onDecouplerConfig(DecouplerType value)
  {
  }

  @Override
  protected final void firePropertyChanged(LayoutProperty key, Object value)
  {
    if (key == LayoutProperty.DECOUPLER_TYPE) {
      onDecouplerConfig((DecouplerType)value);
    }
    super.firePropertyChanged(key, value);
  }
}
