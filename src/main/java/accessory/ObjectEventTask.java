/*
 * Raw-typed notifier task carrying one property change of a source object, sent to each listener
 * it reaches as onPropertyChanged with the source, property and value.
 */
package accessory;

import app.railway.control.Attribute2;
import app.railway.control.ListenerNotifier;
import app.railway.control.NamedProperty;
import app.station.listeners.PropertyListener;
import app.util.ImmutableSet;

class ObjectEventTask extends 
  ListenerNotifier
{
  final AbstractPropertyHolder owner;
  final Attribute2 source;
  final NamedProperty qualifier;
  final Object argument;
  
  ObjectEventTask(AbstractPropertyHolder n, ImmutableSet a1, 
      Attribute2 a0, NamedProperty nm, Object o)
  {
    super(a1);
    owner = n;
    source = a0;
    qualifier = nm;
    argument = o;
  }
  

  protected void applyToListener(
     PropertyListener qk)
  {
    qk.onPropertyChanged(source, qualifier, argument);
  }
  
  
  @Override
  protected void notifyListener(Object o)
  {
    // The raw type gives no compile-time check, so anything but a PropertyListener in the set
    // throws ClassCastException here.
    applyToListener((PropertyListener)o);
  }
}
