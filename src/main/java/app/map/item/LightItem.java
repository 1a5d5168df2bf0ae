/*
 * Map item for a light of a fixed type, with no layer; its controlling signal can be attached
 * later through setState. It is written as "light-item" with a "type" attribute and a "light"
 * reference child. Equality requires the same type and the same signal object.
 */
package app.map.item;

import app.layout.xml.LayoutXmlWriter;
import app.railway.control.Controller;
import app.railway.control.LightType;
import app.railway.control.Signal2;
import app.util.Slot;
import app.xml.AttributeParser;
import app.xml.XmlOutput;

public final class LightItem extends MapItem {
  private final LightType lightType;
  private volatile Slot<Controller> state;
  
  public LightItem (final int x, final int y, final LightType lightType) {
    // Layer -1 keeps MapItem.writeAttributes from writing a "layer" attribute, which it emits only
    // for positive layers.
    super (x, y, -1);
    this.lightType = lightType;
    this.state = Slot.empty();
  }

  public void setState(final Signal2 signal) {
    this.state = signal == null ? Slot.empty() : signal.getProfile();
  }

  @Override
  protected void writeAttributes (final XmlOutput out) {
    super.writeAttributes (out);
    out.attribute ("type", AttributeParser.enumToXmlName (lightType));
  }

  @Override
  protected boolean matches (final MapItem source) {
    final LightItem other = (LightItem) source;
    return super.matches (source) 
        && lightType == other.lightType
        && getState() == other.getState();
  }
  
  @Override
  protected boolean writeChild (final XmlOutput out) {
    return LayoutXmlWriter.writeRef(out, "light", getState());
  }
  
  @Override
  public String getItemName() {
    return "light-item";
  }
  
  public Signal2 getState() {
    // Downcasts the stored Controller; setState, the only writer of state, accepts only a Signal2.
    return (Signal2) state.get();
  }
  
  public LightType getLightType() {
    return lightType;
  }
}
