package app.map.item;

/**
 * Marks a map item that defines a direction, can be placed, and that is a regular track item.
 */
public interface RoutedItem extends HasPlaceable, DirectedItem {
    /**
     * Gives the direction getter one shared declaration for both parent interfaces.
     */
    @Override
    Direction getDirection();
}
