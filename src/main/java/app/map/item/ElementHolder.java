package app.map.item;

/**
 * Common access to the map element an item is placed on.
 */
public interface ElementHolder {
  /**
   * Get the element on the map
   */
  public MapElement getElement();
}
