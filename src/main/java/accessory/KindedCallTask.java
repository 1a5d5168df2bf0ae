/*
 * Notifier task that delivers one property change to the kinded listeners it is given, passing the
 * owning registry, the vehicle, the attribute and the value to propertyChanged.
 */
package accessory;

import app.railway.control.Attribute;
import app.railway.control.ListenerNotifier;
import app.railway.control.Vehicle2;
import app.station.listeners.KindedListener;
import app.util.ImmutableSet;

class KindedCallTask extends 
  ListenerNotifier<KindedListener>
{
  final TrainTypeRegistry owner;
  final Vehicle2 kind;
  final Attribute type;
  final Object argument;
  
  KindedCallTask(TrainTypeRegistry s, ImmutableSet<KindedListener> ss, 
      Vehicle2 tk, Attribute tx2, Object va)
  {
    super(ss);
    owner = s;
    kind = tk;
    type = tx2;
    argument = va;
  }
  
  @Override
  protected void notifyListener(KindedListener ua1)
  {
    ua1.propertyChanged(owner, 
        kind, type, argument);
  }
}
