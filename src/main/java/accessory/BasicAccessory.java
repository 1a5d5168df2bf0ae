/*
 * Client-side route type that only passes its id, name and active flag on to BaseRoute.
 */
package accessory;

/**
 * Client-side car route: adds no behaviour beyond BaseRoute; the server's CarRoute follows its lanes.
 */
public final class BasicAccessory extends BaseRoute
{
  public BasicAccessory(String id, String nm, boolean active)
  {
    super(id, nm, active);
  }
}
