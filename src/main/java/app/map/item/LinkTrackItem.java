/*
 * Link marker on a track with no state beyond its base. It is written as "link-item", the same tag
 * name LinkRoadItem uses.
 */
package app.map.item;

/**
 * Link item on a track.
 */
public final class LinkTrackItem 
    extends TrackBaseItem
    implements LinkMarker
{
  public LinkTrackItem (final int x, final int y, final int layer, final Direction dir, final Placeable element) {
    super (x, y, layer, dir, element);
  }

  @Override
  public String getItemName() {
    return "link-item";
  }
}
