/*
 * Track marker with no state beyond its base item, written as a "route-item" element.
 */
package app.map.item;

public final class RouteItem extends TrackBaseItem {
  
  public RouteItem (final int x, final int y, final int layer, final Direction dir, final Placeable element) {
    super (x, y, layer, dir, element);
  }

  @Override
  public String getItemName() {
    return "route-item";
  }
}
