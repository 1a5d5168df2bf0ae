/*
 * Base for road items. It fixes a direction and a lane element and reports the ROAD kind. It
 * replaces MapItem's link output with a "direction" attribute, plus a "follow" attribute when the
 * outgoing direction differs. Subclasses extend matches and the write hooks on top of this.
 */
package app.map.item;

import app.util.Comparisons;
import app.xml.XmlOutput;

public abstract class RoadBaseItem 
    extends MapItem
    implements RoadDirectedItem {
  
  private final Direction direction;
  private final LaneElement lane;
  
  protected RoadBaseItem(
      final int x, 
      final int y, 
      final int layer, 
      final Direction dir, 
      final LaneElement lane) {
    super(x, y, layer);
    this.direction = dir;
    this.lane = lane;
  }

  /**
   * Get the lane or group
   */
  @Override
  public final LaneElement getElement() {
    return lane;
  }  

  @Override
  protected void writeLinks (final XmlOutput out, final Direction input, final Direction output) {
    final Direction dir = getDirection();
    if (dir.isKnown()) {
      out.attribute ("direction", dir.getCode());
    }
    // Follow is written only when it adds information: direction EAST with output EAST gives just
    // direction="E", while output NORTH adds follow="N".
    if (output.isKnown() && output != dir) {
      out.attribute ("follow", output.getCode());
    }
  }

  @Override
  protected boolean matches(final MapItem source) {
    final RoadBaseItem other = (RoadBaseItem) source;
    return super.matches (source) 
        && direction == other.direction
        && Comparisons.equalObjects (lane, other.lane);
  }
  
  @Override
  public final ItemKind getKind() {
    return ItemKind.ROAD;
  }
  
  /**
   * Get the directional properties
   */
  @Override
  public final Direction getDirection() {
    return direction;
  }  
}
