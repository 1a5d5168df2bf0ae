/*
 * Map tile for a block: accept registers the tile's direction with the block's travel direction
 * and train side, then commits; handleInput lets a select event move or reset a halted train in
 * the block.
 */
package app.map.layer;

import app.map.item.Direction;
import app.railway.control.Block;
import app.railway.control.BlockDirection;
import app.railway.control.GroupSide;
import app.railway.control.Segment;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;

public final class BlockTile extends SimplePanel<ShapedItem> implements SelectorItem {
	
	/**
	 * @return associated occupancy
	 */
	public Block getDelegate() {
		ShapedItem item = getValue();
		// Null when the value is not a BlockHolder, which includes a null value.
		return (item instanceof BlockHolder) ? ((BlockHolder) item).getBlock() : null;
	}
	
	@Override
	public void accept(ToolContext context) {
		Direction item = context.getDirection(this);
		Block block = context.getBlock(getValue());
		BlockDirection dir;
		GroupSide gs;
		if (block != null) {
				TrainSequence state = block.getState();
				gs = state.getDirection();
				dir = block.getDirection();
		}
		else {
				// Without a block, a single direction with the NEXT side is used.
				dir = BlockDirection.SINGLE;
				gs = GroupSide.NEXT;
		}
			
		context.setDirection(item, dir, gs);
		context.commit();
		// Removed right after the commit, so the setting applies to this commit only.
		context.removeDirection(item);
	}
	
	@Override
	public boolean handleInput(InputState state) {
		if (!state.isSelectEvent())
			return false;
		Block block = getDelegate();
		if (block != null) {
			TrainSequence sequence = block.getState();
			TrainTarget target = sequence.getActiveTrain();
			if (target != null && target.isActive()) {
				Segment train = target.getTrain();
				// Only a standing train is changed.
				if (train.getSpeed() == 0) { 
					if (state.isAdditive()) {
						GroupSide oldSide = target.getLocation();
						// An unset side becomes NEXT; a set side becomes its opposite.
						GroupSide newSide = oldSide.isSet() ? oldSide.opposite() : GroupSide.NEXT;
						block.setState(sequence.updateNeighborTrain(newSide, block.getLength()));
					}
					else
						train.reset();
				}
			}
		}
		// Every select event is consumed, even when nothing changed.
		return true;
	}

}
