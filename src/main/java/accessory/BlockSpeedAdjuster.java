/*
 * Handler whose combine moves the route's train within the sequence by the stored distance, and
 * whose handle resets the target's options, adds an exit action when a track was given and, for an
 * active loc, asks the registry to adjust its speed.
 */
package accessory;

import app.railway.control.AbstractHandler;
import app.railway.control.BlockSideInfo;
import app.railway.control.Block;
import app.railway.control.GroupSide;
import app.railway.control.RollingStock;
import app.railway.control.RouteUtils;
import app.railway.control.Segment;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;

/**
 * Moves a train within the sequence and adjusts its speed when the block is entered.
 */
class BlockSpeedAdjuster extends AbstractHandler {
	final ItemRegistry layout;
	final Segment route;
	final GroupSide block;
	final double distance;
	final RollingStock signal;
	final TrainTarget train;
	
	final float speed;
	final Block track;
	
	BlockSpeedAdjuster(ItemRegistry layout, Segment route, GroupSide block, double distance, RollingStock signal, 
			TrainTarget train, Block track, float speed) {
		super();
		this.layout = layout;
		this.route = route;
		this.block = block;
		this.distance = distance;
		this.signal = signal;
		this.train = train;
		this.track = track;
		this.speed = speed;
	}

	@Override
	public TrainSequence combine(Block tile, TrainSequence sequence) {
		return sequence.moveTrainWithSpeed(route, block, distance, signal);
	}
	
	@Override
	public void handle(Block tile) {
		// The segment used from here on comes from the train target, not from the stored route
		// field.
		Segment sr = train.getTrain();
		train.getOptions().resetAll();
		if (track != null) {
			RouteUtils.addExitAction(track, sr);
		}
		if (LocUtil.isLocActive(sr)) {
			BlockSideInfo info = layout.getSideInfo(train.getLocation());
			if (info.hasLength()) { 
				// Speed is adjusted only on a block side that has a length; trailing sides count
				// only when the layout settings allow it.
				if (!info.isTrailing() || layout.getSettings().isTrailingCounted()) {
					float locPar = LocUtil.getTrainLength(sr);
					// A train length of zero or less skips the adjustment entirely.
					if (locPar > 0) {
						float locPre = layout.getLength();
						// a zero layout length is passed on as unknown
						layout.adjustSpeed(train, locPar, speed, locPre != 0 ? locPre : Float.NaN);
					}
				}
			}
		}
	}

}
