package accessory;

import app.railway.control.Vehicle2;
import app.railway.control.Attribute;
import app.railway.control.Attribute2;
import app.station.listeners.TrainListenerBase;
import app.station.listeners.TrainTypeListener;

/**
 * Passes each vehicle update on to the owning Train.
 */
class TrainVehicleAdapter extends TrainListenerBase implements TrainTypeListener
{
  final Train owner;

  TrainVehicleAdapter(Train owner)
  {
    this.owner = owner;
  }

  @Override
  public void onUpdate(Vehicle2 vehicle)
  {
    this.owner.onTypeRemoved(vehicle);
  }

  @Override
  public void onPropertyChanged(Vehicle2 vehicle, Attribute property, Object value)
  {
    // only the removal of a train type matters to the train
  }

  /** A train type that is disposed is an update of the train's type. */
  @Override
  public void notifyDisposed(Attribute2 item)
  {
    onUpdate((Vehicle2) item);
  }
}
