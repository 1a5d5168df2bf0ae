/*
 * Handler that answers any train sequence with the trains of the rolling stock given at
 * construction removed, so the block argument has no effect on the result.
 */
package accessory;

import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.RollingStock;
import app.railway.control.TrainSequence;

class FeedbackFilter extends AbstractHandler
{
  final ItemRegistry owner;
  final RollingStock feedback;
  
  FeedbackFilter(ItemRegistry st, 
      RollingStock rs)
  {
    owner = st;
    feedback = rs;
  }
  
  
  @Override
  public TrainSequence combine(
      Block bk, TrainSequence p)
  {
    return p.removeTrainsOf(feedback);
  }
}
