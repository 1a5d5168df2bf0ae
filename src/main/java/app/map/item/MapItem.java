package app.map.item;

import app.xml.XmlOutput;

/**
 * A description of an item on a layout map.
 * <p>
 * A MapItem has a grid position of column and row on the map and a layer.
 */
public abstract class MapItem {

  private final int column, row;
  private final int layer;

  protected MapItem(final int column, final int row, final int layer) {
    this.column = column;
    this.row = row;
    this.layer = layer;
  }

  protected void writeAttributes (final XmlOutput out) {
    final int pLayer = layer;
    // Layers 0 and below, including the -1 used by grid, light and relay items, write nothing.
    if (pLayer > 0) {
      out.attribute ("layer", pLayer);
    }
  }

  protected void writeLinks (final XmlOutput out, final Direction input, final Direction output) {
    if (output.isKnown()) {
      out.attribute ("follow", output.getCode());
    }
  }

  /**
   * Order matters: size, links and attributes must go out before endStartTag ends the start tag,
   * and children after it. The result of writeChild is not used here.
   */
  public void write (final XmlOutput out, final Direction input, final Direction output, final int spread) {
    final String itemName = getItemName();
    out.openTag(itemName);
    if (spread > 1) {
      out.attribute ("size", spread);
    }
    writeLinks (out, input, output);
    writeAttributes(out);
    out.endStartTag();
    writeChild (out);
    out.closeTag (itemName);
  }

  protected boolean matches (final MapItem other) {
    // Subclasses must include this through super.matches so that hashCode stays consistent with
    // equals.
    return this.column == other.column &&
        this.row == other.row &&
        this.layer == other.layer;
  }

  /**
   * Get the layer of that item
   *
   * @return the layer of the item
   */
  public int getLayer() {
    return layer;
  }

  /**
   * Get the width of the item in grid cells; one cell unless the item spans several.
   */
  public int getWidth() {
    return 1;
  }

  /**
   * Get the height of the item in grid cells; one cell unless the item spans several.
   */
  public int getHeight() {
    return 1;
  }

  /**
   * Get the kind of the item
   */
  public ItemKind getKind() {
    return ItemKind.OTHER;
  }

  /**
   * Get the column of that item.
   *
   * @return the col
   */
  public int getColumn() {
    return column;
  }

  /**
   * Get the row for that item.
   *
   * @return the row
   */
  public int getRow() {
    return row;
  }
  
  /**
   * Name of XML tag
   */
  public abstract String getItemName ();

  /**
   * This method writes sub elements if possible.
   * The default implementation does nothing 
   */
  @SuppressWarnings("static-method") // for derived classes
  protected boolean writeChild(final XmlOutput out) {
    // default: no action
    return false;
  }

  /**
   * Two items are equal when they have the same class and {@link #matches(MapItem)} holds.
   *
   */
  @Override
  public final boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null || getClass() != obj.getClass()) {
      return false;
    } else {
      // Subclasses may cast in matches because the class check above guarantees the same type.
      return matches ((MapItem) obj);
    }
  }

  @Override
  public int hashCode() {
    // Uses only position and layer; every subclass matches includes these, so equal items hash
    // alike.
    final int prime = 31;
    int result = 1;
    result = prime * result + this.column;
    result = prime * result + this.row;
    result = prime * result + this.layer;
    return result;
  }
}
