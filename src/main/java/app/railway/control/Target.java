/*
 * Declares the contract of a control target that combines edge, pairing, registry and control-item
 * roles. It offers settable properties with matching getters, aspect requests through setAspect
 * and applyAspect, and block events through trigger and releaseBlock. Listener registration
 * reports success as a boolean. Rules given as Combiner instances are checked through checkRule
 * and checkRuleOnce.
 */
package app.railway.control;

import accessory.CarList;
import accessory.ObjectRegistry;
import accessory.RouteListener;
import app.util.EnumBitSet;
import app.util.Slot;

public interface Target extends Edge, Pairing<SegmentProperty, RouteHandler>,
		ObjectRegistry<LaneType>, ControlItem {

	/**
	 * A shared empty LaneType set; as an interface field it is implicitly public, static and
	 * final.
	 */
	public static final EnumBitSet<LaneType> TYPE_TOKEN = EnumBitSet
			.noneOf(LaneType.class);

	float getSpeed();

	@Override
	Slot<Target> getProfile();

	boolean checkRule(Combiner<Target, SpanSet> rule);

	LaneSideInfo getNext();

	SpanSet getSafety();

	LaneDirection getSignalGroup();

	boolean checkRuleOnce(Combiner<Target, SpanSet> rule);

	int getDelay();

	FeedbackSet getPathState();

	Aspect getRequested();

	int getDistance();

	CarList getBlock();

	SegmentType getType();

	WaitingChance getLampState();

	void setSpeed(float speed);

	void setDelay(int delay);

	void setDistance(int distance);

	LaneSideInfo getPrevious();

	GroupSide getSection();

	void setRoute(LaneSideInfo speed);

	void setPath(FeedbackSet state);

	void setType(SegmentType type);

	void setBlock(CarList block);

	void setSwitch(RouteListener sw);

	void setLamp(WaitingChance lamp);

	/**
	 * Sets the signal group for this target.
	 * 
	 * @param group
	 *            a signal group
	 */
	void setSignalGroup(LaneDirection group);

	boolean trigger(SpanSet cause);

	boolean setAspect(Aspect aspect, GroupSide automatic);

	boolean addListener(AbstractBlockListener listener);

	Aspect getAspect();

	void clearRoute(LaneSideInfo speed);

	boolean releaseBlock(CarList block);

	void applyAspect(Aspect requested, GroupSide automatic);

	boolean removeListener(AbstractBlockListener listener);

}
