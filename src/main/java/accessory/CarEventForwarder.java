package accessory;

import app.railway.control.Attribute2;
import app.railway.control.TrackBlock;
import app.station.listeners.CarListener;

/**
 * Forwards car events to the owning SignalBlock.
 */
class CarEventForwarder extends CarListener
{
  final SignalBlock owner;
  
  CarEventForwarder(SignalBlock s)
  {
    owner = s;
  }

  @Override
  public void handleObject(Attribute2 tr)
  {
    // The cast assumes visited objects are TrackBlocks.
    addCar((TrackBlock)tr);
  }
  
  @Override
  public void onAdded(TrackBlock cc)
  {
    // Added and updated cars are dispatched the same way.
    owner.dispatchCar(cc);
  }
  
  @Override
  public void onUpdated(TrackBlock cc)
  {
    owner.dispatchCar(cc);
  }
  
  @Override
  public void onChanged(TrackBlock c0)
  {
    owner.self().onCarEnter(c0);
  }
  
  
  public void addCar(TrackBlock tx)
  {
    owner.releaseCar(tx);
  }
}
