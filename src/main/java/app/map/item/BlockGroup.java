package app.map.item;

import app.railway.control.Block;
import app.railway.control.NamedItem;
import app.util.Slot;
import app.xml.XmlOutput;

/**
 * This class is a {@linkplain app.map.item.MapElement} with a
 * block reference.
 *
 */
public final class BlockGroup implements Placeable {

  private final Slot<Block> modelRef;

  public BlockGroup(final Block model) {
    // A null block is replaced by an empty slot.
    this.modelRef = model == null ? Slot.empty() : model.getProfile();
  }

  /**
   * Get the block model which can be <code>null</code>
   *
   * @return the temporary block model which can be <code>null</code>
   */
  public Block getBlockModel() {
    return modelRef.get();
  }

  @Override
  public void writeTo(final XmlOutput out) {
    final NamedItem model = getBlockModel();
    // Only the start tag is written; the caller closes the element.
    out.openTag(getGroupName());
    if (model != null) {
      out.attribute("name", model.getName());
    }
    out.endStartTag();
  }

  public final boolean sameGroup(final BlockGroup other) {
    // equals and hashCode both rest on this slot identity, so they stay consistent.
    return this.modelRef == other.modelRef;  // deliberately reference equality
  }

  // Service
  
  @Override
  public Block getModel() {
    return getBlockModel();
  }

  // java.lang.Object overrides

  @Override
  public final boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    // An exact class match keeps equality symmetric.
    if (obj == null || BlockGroup.class != obj.getClass()) {
      return false;
    }
    return sameGroup((BlockGroup) obj);
  }
  
  @Override 
  public String getGroupName() {
    return "block";
  }
  
  @Override
  public int hashCode() {
    return modelRef.hashCode();
  }
  
  @Override
  public String toString() {
    return "BlockGroup: " + getBlockModel();
  }
}
