package accessory;

import app.railway.control.Vehicle2;
import app.station.listeners.TrainListenerBase;

/**
 * Passes each vehicle update on to the owning Train.
 */
class TrainVehicleAdapter extends TrainListenerBase
{
  final Train owner;

  TrainVehicleAdapter(Train owner)
  {
    this.owner = owner;
  }

  @Override
  public void onUpdate(Vehicle2 vehicle)
  {
    this.owner.updateVehicle(vehicle);
  }
}
