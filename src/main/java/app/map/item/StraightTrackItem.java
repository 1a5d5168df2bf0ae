/*
 * Straight track marker with no state beyond its base. It is written as "straight-item", the tag
 * StraightRoadItem also uses.
 */
package app.map.item;

public final class StraightTrackItem 
  extends TrackBaseItem
  implements StraightMarker
{
  public StraightTrackItem (final int x, final int y, final int layer, final Direction dir, final Placeable element) {
    super (x, y, layer, dir, element);
  }

  @Override
  public String getItemName() {
    return "straight-item";
  }
}
