/*
 * Grid item that shows an image across its cells. Its direction is fixed, while the image location
 * and the keep-aspect-ratio flag can be changed after construction through their setters. Writing
 * adds a "direction" attribute when the direction is known and always adds an "image" child, and
 * equality covers all three values.
 */
package app.map.item;

import app.io.Location;
import app.xml.XmlOutput;

public final class ImageItem extends GridItem {
  private final Direction direction;
  private volatile Location image;
  private volatile boolean keepAspectRatio;
  
  public ImageItem (final int x, final int y, final int gridWidth, final int gridHeight, final Direction dir) {
    super (x, y, gridWidth, gridHeight);
    this.direction = dir;
    // Starts as Location.EMPTY, so writeChild skips the "file" attribute until an image is set.
    this.image = Location.EMPTY;
  }
  
  public void setImage(final Location image) {
    this.image = image;
  }

  @Override
  protected void writeAttributes (final XmlOutput out) {
    super.writeAttributes (out);
    final Direction dir = getDirection();
    if (dir.isKnown()) {
      out.attribute ("direction", direction.getCode());
    }
  }

  public void setKeepAspectRatio(boolean keep) {
    keepAspectRatio = keep;
  }

  @Override
  protected boolean matches (final MapItem source) {
    final ImageItem other = (ImageItem) source;
    return super.matches (source) 
        && direction == other.direction
        && image.equals(other.image)
        && keepAspectRatio == other.keepAspectRatio;
  }
  
  @Override
  protected boolean writeChild (final XmlOutput out) {
    final Location aFile = getImage();
    out.openTag("image");
    if (!aFile.isEmpty()) {
      out.attribute("file", aFile.getName());
    }
    // The flag is written whether it is true or false.
    out.element("keep-aspect-ratio", keepAspectRatio);
    out.endCurrentTag();
    // Returns true because the image child is always written.
    return true;
  }

  /**
   * Get the directional properties
   */
  public Direction getDirection() {
    return direction;
  }  

  @Override
  public String getItemName() {
    return "image-item";
  }

  public Location getImage() {
    return image;
  }

  public boolean isKeepAspectRatio() {
    return keepAspectRatio;
  }
}
