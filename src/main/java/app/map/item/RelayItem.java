/*
 * Map item for a relay of a fixed type, with no layer; its controlling task holder can be attached
 * later through setState. It is written as "relay-item" with a "type" attribute and a "relay"
 * reference child. Equality requires the same type and the same holder object.
 */
package app.map.item;

import app.layout.xml.LayoutXmlWriter;
import app.railway.control.Controller;
import app.railway.control.RelayType;
import app.railway.control.TaskHolder;
import app.util.Slot;
import app.xml.AttributeParser;
import app.xml.XmlOutput;

public final class RelayItem extends MapItem {
  private final RelayType relayType;
  private volatile Slot<Controller> state;
  
  public RelayItem (final int x, final int y, final RelayType relayType) {
    // Layer -1 keeps MapItem.writeAttributes from writing a "layer" attribute, which it emits only
    // for positive layers.
    super (x, y, -1);
    this.relayType = relayType;
    this.state = Slot.empty();
  }

  public void setState(final TaskHolder relay) {
    this.state = relay == null ? Slot.empty() : relay.getProfile();
  }

  @Override
  protected void writeAttributes (final XmlOutput out) {
    super.writeAttributes (out);
    out.attribute ("type", AttributeParser.enumToXmlName (relayType));
  }

  @Override
  protected boolean matches (final MapItem source) {
    final RelayItem other = (RelayItem) source;
    return super.matches (source) 
        && relayType == other.relayType
        && getState() == other.getState();
  }
  
  @Override
  protected boolean writeChild (final XmlOutput out) {
    return LayoutXmlWriter.writeRef(out, "relay", getState());
  }
  
  @Override
  public String getItemName() {
    return "relay-item";
  }
  
  public TaskHolder getState() {
    // Downcasts the stored Controller; setState, the only writer of state, accepts only a
    // TaskHolder.
    return (TaskHolder) state.get();
  }
  
  public RelayType getRelayType() {
    return relayType;
  }
}
