/*
 * Straight road marker with no state beyond its base. It is written as "straight-item", the tag
 * StraightTrackItem also uses.
 */
package app.map.item;

public final class StraightRoadItem 
  extends RoadBaseItem
  implements StraightMarker
{
  public StraightRoadItem (final int x, final int y, final int layer, final Direction dir, final LaneElement lane) {
    super (x, y, layer, dir, lane);
  }

  @Override
  public String getItemName() {
    return "straight-item";
  }
}
