/*
 * Grid item that holds only a position and a size and is written as "platform-item".
 */
package app.map.item;

public final class PlatformItem extends GridItem {
  
  public PlatformItem (final int x, final int y, final int gridWidth, final int gridHeight) {
    super (x, y, gridWidth, gridHeight);
  }

  @Override
  public String getItemName() {
    return "platform-item";
  }
}
