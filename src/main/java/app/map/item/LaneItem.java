/*
 * Road marker that adds a text direction to the base road item. It is written as "lane-item",
 * gains a "text" attribute only for non-horizontal text, and equality also requires the same text.
 */
package app.map.item;

import app.text.TextDirection;
import app.xml.AttributeParser;
import app.xml.XmlOutput;

/**
 * This is a line marker for lanes
 *
 */
public final class LaneItem extends RoadBaseItem {
  
  private final TextDirection text;
  
  public LaneItem (final int x, final int y, final int layer, final Direction dir, final LaneElement lane, final TextDirection text) {
    super (x, y, layer, dir, lane);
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
    final LaneItem other = (LaneItem) source;
    return super.matches (source) 
        && text == other.text;
  }

  @Override
  public String getItemName() {
    return "lane-item";
  }
  
  public TextDirection getText() {
    return text;
  }
}
