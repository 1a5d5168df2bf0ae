package app.map.item;

/**
 * Empty marker interface
 *
 */
public interface LinkMarker extends ElementHolder {
  // empty
}
