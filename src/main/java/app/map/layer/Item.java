package app.map.layer;

import app.drawing.Bounds;
import app.drawing.Point;
import app.map.item.Direction;

/**
 * Item to display a layout element.
 */
public interface Item {

    /**
     * Get the current location.
     * @return the coordinates and size of the element
     */
    Rect getLocation();

    /**
     * Define the selection index.
     * @param index the index
     */
    void setIndex(int index);

    /**
     * Update the size of this item.
     * @param boxWidth the width
     * @param boxHeight the height
     */
    void setSize(int boxWidth, int boxHeight);

    /**
     * Paint the item.
     * @param h the paint context
     */
    void accept(ToolContext h);

    /**
     * Apply a renderer to the item.
     * @param renderer the renderer
     */
    void accept(LayerRenderer renderer);

    /**
     * Test whether the item contains the given coordinates.
     * @param rx the x coordinate to test
     * @param ry the y coordinate to test
     * @return whether the point is contained
     */
    boolean contains(double rx, double ry);

    /**
     * Test whether the item intersects with the given bounds.
     * @param rect the bounds to test
     * @return whether there is an intersection
     */
    boolean intersects(Bounds rect);

    /**
     * Test whether the item contains the given point.
     * @param p the point to test
     * @return whether the point is contained
     */
    boolean contains(Point p);

    /**
     * Query the selection index of this item.
     * @return the selection index
     */
    int getIndex();

    /**
     * Release the resources of this item.
     */
    void close();

    /**
     * Get the direction of this item.
     * @return the direction
     */
    Direction getBuilder();

    /**
     * Get the depth of this item.
     * @return the associated depth
     */
    Depth getDepth();

}
