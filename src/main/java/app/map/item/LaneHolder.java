package app.map.item;

/**
 * Narrows getElement so that road items return a LaneElement.
 */
public interface LaneHolder extends ElementHolder {
  /**
   * Get the {@link LaneElement}
   */
  public LaneElement getElement();
}
