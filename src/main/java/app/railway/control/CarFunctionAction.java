/*
 * Car function action: a DetailedSegment over a TrackBlock that reports the CAR_FUNCTION action
 * type and the CAR object kind. It equals only another CarFunctionAction whose segment data match
 * through sameAs.
 */
package app.railway.control;

public final class CarFunctionAction extends DetailedSegment<TrackBlock> {

	public CarFunctionAction(TrackBlock car, FunctionEvent event, int switchOffMaxRetry) {
		super(car, event, switchOffMaxRetry);
	}

	@Override
	public ActionType getType() {
		return ActionType.CAR_FUNCTION;
	}

	@Override
	public TrackObjectType kind() {
		return TrackObjectType.CAR;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || CarFunctionAction.class != obj.getClass()) {
			return false;
		}
		return sameAs((CarFunctionAction) obj);
	}
}
