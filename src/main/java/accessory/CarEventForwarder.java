package accessory;

import app.railway.control.Attribute2;
import app.railway.control.CarProperty;
import app.railway.control.Direction;
import app.railway.control.InfoCategory;
import app.railway.control.LayoutBlockManager;
import app.railway.control.SegmentProperty;
import app.railway.control.Target;
import app.railway.control.TrackBlock;
import app.station.listeners.CarListener;

/**
 * Forwards car events to the owning SignalBlock.
 */
class CarEventForwarder implements CarListener
{
  final SignalBlock owner;
  
  CarEventForwarder(SignalBlock s)
  {
    owner = s;
  }

  /** A car that is disposed leaves the lane. */
  @Override
  public void notifyDisposed(Attribute2 tr)
  {
    // The cast assumes visited objects are TrackBlocks.
    addCar((TrackBlock)tr);
  }
  
  /**
   * A car that changed or moved (its update task) is dispatched on the lane, and the lane's
   * traffic controller adjusts its speed.
   */
  @Override
  public void onCarChanged(TrackBlock cc)
  {
    owner.dispatchCar(cc);
    owner.self().updateCar(cc);
  }
  
  /** A car that entered a lane is taken up by the lane's traffic controller. */
  @Override
  public void onSignalChanged(TrackBlock c0, Target lane)
  {
    owner.self().updateCar(c0);
  }
  
  
  public void addCar(TrackBlock tx)
  {
    owner.releaseCar(tx);
  }

  // the other car and lane registry events do not concern the lane's cars
  @Override public void onPropertyChanged(TrackBlock car, CarProperty property, Object value) {}
  @Override public void onAdded(LayoutBlockManager repo) {}
  @Override public void onItemPropertyChanged(LayoutBlockManager repo, Target item, SegmentProperty property, Object value) {}
  @Override public void onItemAdded(LayoutBlockManager repo, Target item) {}
  @Override public void onItemRemoved(LayoutBlockManager repo, Target item) {}
  @Override public void onItemRange(TrackBlock car, int index, int count) {}
  @Override public void onAttached(TrackBlock car) {}
  @Override public void onCarDirectionChanged(TrackBlock car, Direction direction) {}
  @Override public void onCarNumberChanged(TrackBlock car, int number) {}
  @Override public void onParamApplied(TrackBlock car, float value) {}
  @Override public void indexChanged(TrackBlock car, int index) {}
  @Override public void infoChanged(TrackBlock car, InfoCategory category) {}
}
