/*
 * Handler whose combine step records, on the predecessor sequence, this segment's captured status
 * together with the length of the given block. The result is whatever setTrainAttribute returns.
 * Segment and status are fixed at construction, so one instance always writes the same pair.
 */
package accessory;

import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.RouteStatus;
import app.railway.control.Segment;
import app.railway.control.TrainSequence;

/**
 * State value transformation task
 * 
 * 
 */
class SegmentStatusHandler extends AbstractHandler {

	final ItemRegistry registry;
	final Segment segment;
	final RouteStatus status;

	SegmentStatusHandler(ItemRegistry registry, Segment segment,
			RouteStatus status) {
		super();
		this.registry = registry;
		this.segment = segment;
		this.status = status;
	}

	@Override
	public TrainSequence combine(Block block, TrainSequence predecessors) {
		float length = block.getLength();
		return predecessors.setTrainAttribute(segment, status, length);
	}

}
