/*
 * Handler carrying a segment, a value, a rolling stock and a target. Combining it into a train
 * sequence calls updateSpeed with the segment, value and rolling stock. Handling a block calls the
 * registry's applySpeed with the value and target, and the block itself is not used.
 */
package accessory;

import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.RollingStock;
import app.railway.control.Segment;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;

class DecouplerAction extends AbstractHandler
{
  final ItemRegistry owner;
  final Segment item;
  final double value;
  final RollingStock feedback;
  final TrainTarget decoupler;

  DecouplerAction(ItemRegistry owner, Segment item, double value, RollingStock feedback, TrainTarget decoupler)
  {
    this.owner = owner;
    this.item = item;
    this.value = value;
    this.feedback = feedback;
    this.decoupler = decoupler;
  }

  @Override
  public TrainSequence combine(Block block, TrainSequence train)
  {
    return train.updateSpeed(this.item, this.value, this.feedback);
  }

  @Override
  public void handle(Block block) {
    this.owner.applySpeed(this.value, this.decoupler);
  }
}
