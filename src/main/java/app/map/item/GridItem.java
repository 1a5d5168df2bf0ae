package app.map.item;

import app.xml.XmlOutput;

/**
 * This class represents an item with a grid width and a grid height
 */
public abstract class GridItem extends MapItem {
  private final int gridWidth, gridHeight;

  public GridItem(final int x, final int y, final int gridWidth, final int gridHeight) {
    // Layer -1 keeps MapItem from ever writing a layer attribute.
    super(x, y, -1);
    this.gridWidth = gridWidth;
    this.gridHeight = gridHeight;
  }

  @Override
  protected void writeAttributes (final XmlOutput out) {
    final int w = getGridWidth();
    final int h = getGridHeight();
    // Only sizes above 1 are written, so a 1 by 1 item has neither attribute.
    if (w > 1) {
      out.attribute ("gridWidth", w);
    }
    if (h > 1) {
      out.attribute ("gridHeight", h);
    }
  }
  
  @Override
  protected boolean matches(final MapItem source) {
    final GridItem other = (GridItem) source;
    // The cast holds because equals calls matches only for the same class.
    return super.matches (source) && gridWidth == other.gridWidth && gridHeight == other.gridHeight;
  }

  /**
   * Get the grid height for that special item.
   * 
   * @return the grid height
   */
  @Override
  public int getWidth() {
    return gridWidth;
  }

  @Override
  public int getHeight() {
    return gridHeight;
  }

  public final int getGridHeight() {
    return gridHeight;
  }

  /**
   * Get the grid width for that special item
   * 
   * @return the grid width
   */
  public final int getGridWidth() {
    return gridWidth;
  }
}
