package app.map.item;

import app.railway.control.NamedItem;
import app.xml.XmlOutput;

/**
 * This is the interface which defines all elements on a layout map
 *
 */
public interface MapElement {

  /**
   * Implementations write and end the start tag but leave the element open.
   */
  void writeTo(final XmlOutput out);
  
  NamedItem getModel();
  
  String getGroupName();
}
