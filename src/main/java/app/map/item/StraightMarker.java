package app.map.item;

/**
 * Marker interface for straight elements
 */
public interface StraightMarker extends ElementHolder {
  /**
   * Get the track direction
   */
  public Direction getDirection();
}
