package app.map.item;

/**
 * Marks elements that can be placed on the map.
 */
public interface Placeable extends MapElement {}
