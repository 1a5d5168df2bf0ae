package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.ObjectListener;
import app.util.ImmutableSet;

/**
 * Notification task that hands the vehicle to each ObjectListener via handleVehicle.
 */
class PinTask extends ListenerNotifier<ObjectListener> {

  final AbstractVehicle vehicle;
  
  PinTask(AbstractVehicle vehicle, 
      ImmutableSet listeners) {
    super(listeners);
    this.vehicle = vehicle;
  }

  @Override
  protected void notifyListener(ObjectListener listener) {
    listener.handleVehicle(vehicle);
  }

}
