/*
 * Track item for a signal of a fixed type; its live signal can be attached later through the
 * StatefulItem setter. It is written as "signal-item" with a "type" attribute and a "signal"
 * reference child. Equality requires the same type and the same signal object.
 */
package app.map.item;

import app.layout.xml.LayoutXmlWriter;
import app.railway.control.Controller;
import app.railway.control.Signal;
import app.railway.control.Signal3;
import app.util.Slot;
import app.xml.AttributeParser;
import app.xml.XmlOutput;

public final class SignalTrackItem 
    extends TrackBaseItem
    implements StatefulItem
{
  private final Signal signalType;
  private volatile Slot<Controller> state;
  
  public SignalTrackItem (final int x, final int y, final int layer, final Direction dir, final Placeable element, final Signal signalType) {
    super (x, y, layer, dir, element);
    this.signalType = signalType;
    this.state = Slot.empty();
  }

  @Override
  public void setState(final Signal3 signal) {
    // A null signal clears the link by storing an empty slot rather than null.
    this.state = signal == null ? Slot.empty() : signal.getProfile();
  }

  @Override
  protected void writeAttributes (final XmlOutput out) {
    super.writeAttributes (out);
    out.attribute ("type", AttributeParser.enumToXmlName (signalType));
  }

  @Override
  protected boolean matches (final MapItem source) {
    final SignalTrackItem other = (SignalTrackItem) source;
    return super.matches (source) 
        && signalType == other.signalType
        && getState() == other.getState();
  }
  
  @Override
  protected boolean writeChild (final XmlOutput out) {
    return LayoutXmlWriter.writeRef(out, "signal", getState());
  }
  
  @Override
  public String getItemName() {
    return "signal-item";
  }
  
  public Signal3 getState() {
    // Downcasts the stored Controller; setState, the only writer of state, accepts only a Signal3.
    return (Signal3) state.get();
  }
  
  public Signal getSignalType() {
    return signalType;
  }
}
