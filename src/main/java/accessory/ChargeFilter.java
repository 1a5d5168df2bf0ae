/*
 * Handler that strips one controller from the options of the train targets in a sequence and
 * rebuilds the sequence only for targets whose options changed.
 */
package accessory;

import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.Controller;
import app.railway.control.TrackRoute;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;

class ChargeFilter extends AbstractHandler
{
  final ItemRegistry owner;
  final Controller feedback;
  
  ChargeFilter(ItemRegistry n, Controller pk)
  {
    owner = n;
    feedback = pk;
  }

  @Override
  public TrainSequence combine(
      Block bv, TrainSequence lst)
  {
    // Targets are read from the original sequence while updates accumulate in ls2, so the loop's
    // indices stay valid as updated copies are produced.
    TrainSequence ls2 = lst;
    int p = lst.getCount();
    for (int i=0; i<p; i++)
    {
      TrainTarget tk = lst.getTrain(i);
      TrackRoute sln = tk.getOptions();
      TrackRoute sln2 = sln.without(feedback);
      // An identity check: only a new options object causes an update.
      if (sln2 != sln)
      {
        ls2 = ls2.updateTrainState(tk.getTrain(), sln2);
      }
    }
    return ls2;
  }
}
