/*
 * An ItemAddressControl of Block items for one slot, passing 32 upward.
 */
package accessory;

import app.railway.control.Block;
import app.control.InterfaceSlot;

public final class BoundedFeedbackCache extends ItemAddressControl<Block>
{
  public BoundedFeedbackCache(InterfaceSlot target)
  {
    super(target, 32);
  }
}
