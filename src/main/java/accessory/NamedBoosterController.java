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
}
