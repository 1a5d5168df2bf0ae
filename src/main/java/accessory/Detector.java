/*
 * Client-side action whose attach, detach and reset only forward the request to its owner, the
 * registry set on the item; when there is no owner, the request is dropped.
 */
package accessory;

import app.railway.control.SpeedSource;
/**
 * Client-side action: adds no behaviour beyond ActionItem; the server's ActionRunner runs the commands.
 */
public final class Detector extends ActionItem
{
  public Detector(String id, String nm, boolean active)
  {
    super(id, nm, active);
  }

  /**
   * Asks the server to run the action for the trigger (ActionItemManager.handleSet).
   */
  @Override
  public void attachSpeedSource(SpeedSource trigger)
  {
    // The owner is read once into a local variable, so the null check and the call use the same
    // reference even if the field changes in between.
    ElementListener registry = this.owner;
    if (registry != null)
      registry.handleSet(this, trigger);
  }

  /**
   * Asks the server to stop the action for the trigger (ActionItemManager.handleClear).
   */
  @Override
  public void detachSpeedSource(SpeedSource trigger)
  {
    ElementListener registry = this.owner;
    if (registry != null)
      registry.handleClear(this, trigger);
  }

  /**
   * Asks the server to cancel all runs of the action (ActionItemManager.handleReset).
   */
  @Override
  public void reset()
  {
    ElementListener registry = this.owner;
    if (registry != null)
      registry.handleReset(this);
  }
}
