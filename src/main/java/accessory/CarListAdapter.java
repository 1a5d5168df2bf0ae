/*
 * Change collector that relays added track blocks to the signal block's onCarEnter and removed
 * ones to its removeCar.
 */
package accessory;

import app.railway.control.TrackBlock;

class CarListAdapter implements 
  ListenerSet.ChangeCollector<TrackBlock>
{
  final SignalBlock owner;
  
  
  CarListAdapter(SignalBlock ps)
  {
    owner = ps;
  }
  
  
  @Override
  public void add(TrackBlock o)
  {
    owner.onCarEnter(o);
  }
  
  
  @Override
  public void remove(TrackBlock o)
  {
    owner.removeCar(o);
  }
}
