/*
 * Track marker tied to a track section through a replaceable slot. It is written as "track-item"
 * with a "track" reference child, and equality also needs the same section object.
 */
package app.map.item;

import app.layout.xml.LayoutXmlWriter;
import app.railway.control.Block3;
import app.util.Slot;
import app.xml.XmlOutput;

/**
 * This item represents a track marker with a track section reference
 * 
 */
public final class TrackSectionItem extends TrackBaseItem {

  /**
   * Volatile because setSection swaps the whole slot after construction, so readers see the latest
   * one.
   */
  private volatile Slot<Block3> sectionRef;

  public TrackSectionItem (final int x, final int y, final int layer, final Direction dir, final Placeable element) {
    super (x, y, layer, dir, element);
    sectionRef = Slot.empty();
  }
  
  public void setSection(final Block3 block) {
    // A null block clears the link by storing an empty slot instead of null.
    sectionRef = block == null ? Slot.empty() : block.getProfile();
  }

  @Override
  protected boolean matches (final MapItem source) {
    final TrackSectionItem other = (TrackSectionItem) source;
    return super.matches (source) 
        && getSection() == other.getSection();
  }

  @Override
  protected boolean writeChild(final XmlOutput out) {
    return LayoutXmlWriter.writeRef(out, "track", getSection());
  }

  @Override
  public String getItemName() {
    return "track-item";
  }
  
  /**
   * Get the track section
   */
  public Block3 getSection() {
    return sectionRef.get();
  }
}
