/*
 * Client-side track route whose activation goes through its WiredListener registry when it has
 * one, and is applied locally through setEnabled otherwise.
 */
package accessory;

/**
 * Client-side track route: adds no behaviour beyond AbstractTrackRoute; the server's TrackRoute switches its items.
 */
public final class NamedBoosterController extends AbstractTrackRoute
{
  public NamedBoosterController(String id, String nm)
  {
    super(id, nm);
  }

  /**
   * Activates or releases the route: a client asks the server through its registry (or the
   * registry applies it when there is no connection); without a registry the flag is set here.
   */
  @Override
  public void setActive(boolean on)
  {
    // The owner is read once into a local, so the null check and the call use the same reference
    // even if the field changes meanwhile.
    WiredListener registry = this.owner;
    if (registry != null) {
      registry.onWiredChanged(this, on);
    } else {
      setEnabled(on);
    }
  }
}
