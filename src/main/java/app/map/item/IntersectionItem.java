/*
 * Grid item tied to a control state through a replaceable slot. It is written as
 * "intersection-item" with a child "intersection" reference, and equality needs the same state
 * object.
 */
package app.map.item;

import app.railway.control.ControlState;
import app.layout.xml.LayoutXmlWriter;
import app.util.Slot;
import app.xml.XmlOutput;

public final class IntersectionItem extends GridItem {
  private volatile Slot<ControlState> intersection = Slot.empty();

  public IntersectionItem (final int x, final int y, final int gridWidth, final int gridHeight) {
    super (x, y, gridWidth, gridHeight);
  }
  
  public void setIntersection(final ControlState intersection) {
    // A null state clears the link by storing an empty slot, not null.
    this.intersection = intersection == null ? Slot.empty() : intersection.getProfile();
  }

  @Override
  protected boolean matches (final MapItem source) {
    final IntersectionItem other = (IntersectionItem) source;
    // Identity comparison, so two items match only when they refer to the very same state object.
    return super.matches (source) 
        && this.getIntersection() == other.getIntersection();
  }

  @Override
  protected boolean writeChild (final XmlOutput out) {
    return LayoutXmlWriter.writeRef(out, "intersection", getIntersection());
  }

  @Override
  public String getItemName() {
    return "intersection-item";
  }
  
  public ControlState getIntersection() {
    return intersection.get();
  }
}
