/*
 * A detailed segment bound to a Locomotive2 that reports the LOCOMOTIVE object kind and the
 * LOCOMOTIVE_FUNCTION action type.
 */
package app.railway.control;

public final class LocomotiveFunction extends DetailedSegment<Locomotive2> {

	public LocomotiveFunction(Locomotive2 object, FunctionEvent event, int time) {
		super(object, event, time);
	}

	@Override
	public TrackObjectType kind() {
		return TrackObjectType.LOCOMOTIVE;
	}

	@Override
	public ActionType getType() {
		return ActionType.LOCOMOTIVE_FUNCTION;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		else if (obj == null || LocomotiveFunction.class != obj.getClass())
			return false;

		// The exact-class test above comes first, so subclasses never match and the compared
		// fields are left to sameAs.
		return this.sameAs((LocomotiveFunction) obj);
	}

}
