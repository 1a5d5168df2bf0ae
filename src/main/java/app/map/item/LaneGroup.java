/*
 * Lane element that wraps the profile slot of a target and writes itself as an opening "lane" tag
 * named after that target. Equality and hashCode both rest on the slot object alone, so two groups
 * are equal exactly when they hold the same slot.
 */
package app.map.item;

import app.railway.control.NamedItem;
import app.railway.control.Target;
import app.util.Slot;
import app.xml.XmlOutput;

public final class LaneGroup implements LaneElement {

  private final Slot<Target> modelRef;

  public LaneGroup(final Target model) {
    // Without a target the group holds an empty slot, so getLaneModel still has a slot to ask.
    this.modelRef = model == null ? Slot.empty(Target.class) : model.getProfile();
  }

  public Target getLaneModel() {
    return modelRef.get();
  }

  @Override
  public void writeTo(final XmlOutput out) {
    final NamedItem model = getLaneModel();
    out.openTag(getGroupName());
    if (model != null) {
      out.attribute("name", model.getName());
    }
    // Only the start tag is ended here; no closing tag is written.
    out.endStartTag();
  }

  public final boolean sameGroup(final LaneGroup other) {
    return this.modelRef == other.modelRef;  // deliberately reference equality
  }

  // Service
  
  @Override
  public Target getModel() {
    return getLaneModel();
  }
  
  // java.lang.Object overrides

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || LaneGroup.class != obj.getClass()) {
      return false;
    }
    return sameGroup((LaneGroup) obj);
  }
  
  @Override 
  public String getGroupName() {
    return "lane";
  }
  
  @Override
  public int hashCode() {
    return modelRef.hashCode();
  }
  
  @Override
  public String toString() {
    return "LaneGroup: " + getLaneModel();
  }
}
