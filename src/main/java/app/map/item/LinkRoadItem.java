/*
 * Link marker on a road with no state beyond its base. It is written as "link-item", the same tag
 * name LinkTrackItem uses.
 */
package app.map.item;

/**
 * Link item on a road.
 */
public final class LinkRoadItem 
    extends RoadBaseItem
    implements LinkMarker
{
  public LinkRoadItem (final int x, final int y, final int layer, final Direction dir, final LaneElement lane) {
    super (x, y, layer, dir, lane);
  }

  @Override
  public String getItemName() {
    return "link-item";
  }
}
