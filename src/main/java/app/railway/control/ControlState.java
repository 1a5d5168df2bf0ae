/*
 * Contract for an intersection signal controller. It holds an IntersectionState, a lane layout and
 * a transition time, registers SignalAspectListener callbacks, and pairs SignalProperty with those
 * listeners. Unlike setState, trySetState reports its outcome as a boolean.
 */
package app.railway.control;

import accessory.ObjectRegistry;
import accessory.SignalListener2;
import app.station.listeners.SignalAspectListener;
import app.util.EnumBitSet;
import app.util.Slot;

public interface ControlState extends Pairing<SignalProperty, SignalAspectListener>, ObjectRegistry<IntersectionStatus> {

	/**
	 * Empty IntersectionStatus bit set that callers can share.
	 */
	public static final EnumBitSet<IntersectionStatus> TYPE_TOKEN = EnumBitSet.noneOf(IntersectionStatus.class);

	int getTransitionTime();

	void setOwner(SignalListener2 listener);

	void setLayout(IntersectionLanes layout);

	void addListener(SignalAspectListener aspectListener);

	public boolean trySetState(IntersectionState select);

	public void setState(IntersectionState state);

	void removeListener(SignalAspectListener listener);

	@Override
	Slot<ControlState> getProfile();

	public IntersectionState getState();

	ItemKind getType();

	public void setTransitionTime(int index);

	public IntersectionLanes getLayout();
}
