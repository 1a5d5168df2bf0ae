/*
 * Combiner that answers any span set with the key of the track block given at construction
 * removed, so the result depends only on the list.
 */
package accessory;

import app.railway.control.Combiner;
import app.railway.control.SpanSet;
import app.railway.control.TrackBlock;
import app.railway.control.Target;

class CarChangeFilter implements 
    Combiner<Target, SpanSet>
{
  final SignalBlock owner;
  final TrackBlock car;
  
  
  CarChangeFilter(SignalBlock s, TrackBlock tk)
  {
    owner = s;
    car = tk;
  }
  
  @Override
  public SpanSet combine(Target pk, SpanSet lst)
  {
    return lst.withoutKey(car);
  }
}
