/*
 * Handler that removes the train on one segment from a train sequence. If that leaves the sequence
 * free and the owner's mode has DETECT_GHOST, the result becomes ZOMBIE.
 */
package accessory;

import app.railway.control.ControlOption;
import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.Segment;
import app.railway.control.TrainSequence;

class TrackStateFilter extends AbstractHandler
{
  final ItemRegistry owner;
  final Segment state;
  
  TrackStateFilter(ItemRegistry m, Segment tr)
  {
    owner = m;
    state = tr;
  }
  
  @Override
  public TrainSequence combine(Block bk, TrainSequence trs)
  {  
    TrainSequence nl = trs.removeTrainOnBlock(state);
      // The owner is checked for null first, so a registry without an owner never reaches getMode
      // and keeps the free sequence.
      if (nl.isFree())
        if (owner.getOwner3() != null && owner.getOwner3().getMode().hasElement(ControlOption.DETECT_GHOST))
          nl = TrainSequence.ZOMBIE;
    return nl;
  }
}
