package app.map.item;

/**
 * Interface of an item with a direction
 *
 */
public interface DirectedItem extends ElementHolder {
  /**
   * Get the directional characteristics
   */
  public Direction getDirection();
}
