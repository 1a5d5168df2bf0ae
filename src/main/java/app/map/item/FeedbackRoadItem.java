/*
 * Road marker that carries a text direction and a rolling-stock feedback reference, which onEvent
 * can swap at any time. Writing adds the "text" attribute for non-horizontal text and a "feedback"
 * reference child. Equality compares the text and, by identity, the current feedback object.
 */
package app.map.item;

import app.layout.xml.LayoutXmlWriter;
import app.railway.control.RollingStock;
import app.text.TextDirection;
import app.util.Slot;
import app.xml.AttributeParser;
import app.xml.XmlOutput;

/**
 * Road item with a feedback reference
 *
 */
public final class FeedbackRoadItem extends RoadBaseItem implements ChangeListener {

  private final TextDirection text;
  /**
   * Volatile because onEvent replaces the whole slot, so readers of getFeedback see the latest
   * assignment.
   */
  private volatile Slot<RollingStock> feedback;
  
  public FeedbackRoadItem (final int x, final int y, final int layer, final Direction dir, final LaneElement lane, final TextDirection text) {
    super (x, y, layer, dir, lane);
    this.text = text;
    this.feedback = Slot.empty();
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
    final FeedbackRoadItem other = (FeedbackRoadItem) source;
    return super.matches (source) 
        && text == other.text
        && getFeedback() == other.getFeedback();
  }

  @Override
  protected boolean writeChild (final XmlOutput out) {
    return LayoutXmlWriter.writeRef(out, "feedback", getFeedback());
  }

  @Override
  public void onEvent (final RollingStock rs) {
    // A null argument clears the reference by storing an empty slot instead of null.
    this.feedback = rs == null ? Slot.empty() : rs.getProfile();
  }
  
  @Override
  public String getItemName() {
    return "feedback-item";
  }
  
  public RollingStock getFeedback() {
    return feedback.get();
  }
  
  public TextDirection getText() {
    return text;
  }
}
