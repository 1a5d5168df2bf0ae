package accessory;

/**
 * Client-side action: adds no behaviour beyond ActionItem; the server's ActionRunner runs the commands.
 */
public final class Detector extends ActionItem
{
  public Detector(String id, String nm, boolean active)
  {
    super(id, nm, active);
  }
}
