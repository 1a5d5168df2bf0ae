/*
 * Block listener that sets a reserved car's position in a car list from a distance. On a change,
 * it tells the lane traffic controller to clear the car's route and reset its blinking.
 */
package accessory;

import app.railway.control.AbstractBlockListener;
import app.railway.control.TrackBlock;
import app.railway.control.Target;

class PositionUpdater extends AbstractBlockListener
{
  final LaneTrafficController owner;
  final TrackBlock car;
  final float distance;
  
  
  PositionUpdater(LaneTrafficController m, TrackBlock tr, float vx)
  {
    owner = m;
    car = tr;
    distance = vx;
  }


  @Override
  public CarList combine(
      Target obj, CarList lst)
  {
    int p = lst.indexOfCar(car);
    if (p < 0)
      return lst;
    CarPosition cp = lst.get(p);
    // Only reserved entries, those with no feedback and a NaN position, are filled in. A car
    // missing from the list or already positioned leaves the list unchanged.
    if (!cp.isReserved())
      return lst;
    CarPosition cp2 = cp.withPosition(CarPosition.distanceFrom(car, distance));
    return lst.setAt(p, cp2);
  }
  
  
  
  @Override
  public void onChanged(Target pk)
  {
    owner.clearRoute(car);
    owner.resetBlinking(car);
  }

}
