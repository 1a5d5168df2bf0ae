/*
 * Listener notifier that passes its vehicle to handleVehicle on each segment listener in the set
 * it was built with.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.SegmentListener;
import app.util.ImmutableSet;

class PinTask extends ListenerNotifier<SegmentListener> {

  final AbstractVehicle vehicle;
  
  PinTask(AbstractVehicle vehicle, 
      ImmutableSet listeners) {
    super(listeners);
    this.vehicle = vehicle;
  }

  @Override
  protected void notifyListener(SegmentListener listener) {
    listener.handleVehicle(vehicle);
  }

}
