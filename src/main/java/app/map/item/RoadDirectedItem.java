package app.map.item;

/**
 * Interface of a road item with a direction
 *
 */
public interface RoadDirectedItem extends LaneHolder, DirectedItem {
  /**
   * Get the directional characteristics
   */
  @Override
  public Direction getDirection();
}
