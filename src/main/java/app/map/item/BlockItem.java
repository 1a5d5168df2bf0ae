/*
 * Track marker that adds a text direction to the base track item. It is written as a "block-item"
 * element, with a "text" attribute only for non-horizontal text, and equality also requires the
 * same text value.
 */
package app.map.item;

import app.text.TextDirection;
import app.xml.AttributeParser;
import app.xml.XmlOutput;

/**
 * This is a line marker for tracks
 * 
 */
public final class BlockItem extends TrackBaseItem {

  private final TextDirection text;

  public BlockItem (final int x, final int y, final int layer, final Direction dir, final Placeable element, final TextDirection text) {
    super (x, y, layer, dir, element);
    this.text = text;
  }

  @Override
  protected void writeAttributes (final XmlOutput out) {
    super.writeAttributes (out);
    if (!text.isHorizontal()) {
      out.attribute ("text", AttributeParser.enumToXmlName (text));
    }
  }

  @Override
  protected boolean matches (final MapItem source) {
    // The cast holds when called from MapItem.equals, which first checks that both objects share a
    // class.
    final BlockItem other = (BlockItem) source;
    return super.matches (source) 
        && text == other.text;
  }
  
  @Override
  public String getItemName() {
    return "block-item";
  }
  
  public TextDirection getText() {
    return text;
  }
}
