package app.map.item;

/**
 * Map element that road items refer to, such as a
 * {@linkplain app.map.item.LaneGroup lane group}.
 *
 */
public interface LaneElement extends MapElement {
  // empty
}
