/*
 * Base for track items. It fixes a direction and a placeable element and reports the TRACK kind.
 * It replaces MapItem's link output with a "direction" attribute, plus a "follow" attribute when
 * the outgoing direction differs. It mirrors RoadBaseItem, with Placeable in place of LaneElement.
 */
package app.map.item;

import app.util.Comparisons;
import app.xml.XmlOutput;

public abstract class TrackBaseItem 
    extends MapItem
    implements RoutedItem {
  
  private final Direction direction;
  private final Placeable element;
  
  protected TrackBaseItem(
      final int x, 
      final int y, 
      final int layer, 
      final Direction dir, 
      final Placeable element) {
    super(x, y, layer);
    this.direction = dir;
    this.element = element;
  }

  /**
   * Get the element
   */
  @Override
  public final Placeable getElement() {
    return element;
  }  

  @Override
  protected void writeLinks (final XmlOutput out, final Direction input, final Direction output) {
    final Direction dir = getDirection();
    if (dir.isKnown()) {
      out.attribute ("direction", dir.getCode());
    }
    // Follow is omitted when it equals the item's own direction: direction SOUTH with output SOUTH
    // gives only direction="S", while output SOUTH_WEST adds follow="SW".
    if (output.isKnown() && output != dir) {
      out.attribute ("follow", output.getCode());
    }
  }

  @Override
  protected boolean matches(final MapItem source) {
    final TrackBaseItem other = (TrackBaseItem) source;
    return super.matches (source) 
        && direction == other.direction
        && Comparisons.equalObjects (element, other.element);
  }
  
  @Override
  public final ItemKind getKind() {
    return ItemKind.TRACK;
  }
  
  /**
   * Get the directional properties
   */
  @Override
  public final Direction getDirection() {
    return direction;
  }  
}
