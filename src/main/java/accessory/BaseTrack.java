/*
 * A TRACK BLOCK WHOSE CONFIGURATION LIVES IN THE INHERITED PROPERTY MAP. TRAIN STATE, OCCUPANCY,
 * BOOSTER STATUS, THE ENABLED FLAG AND THE TWO SIDE ASPECTS ARE HELD IN FIELDS INSTEAD. WITH AN
 * OWNER SET, setState, setOccupancy, removeTiming, setEnabled, applyOccupancy AND isFlagged HAND
 * THE CHANGE TO THE OWNER. WITHOUT ONE THEY APPLY IT HERE THROUGH hasState, hasOccupancy, accepts,
 * tryEnable, applyAll OR hasMark. THOSE SWAP THE VALUE UNDER THE MONITOR OR AN ATOMIC AND, ONLY IF
 * IT CHANGED, QUEUE A LISTENER TASK ON EventDispatcher AFTER THE LOCK IS RELEASED. EXCEPT FOR
 * tryEnable, THAT TASK CARRIES THE PREVIOUS VALUE ...
 */
package accessory;

import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.railway.control.Address;
import app.railway.control.Aspect;
import app.railway.control.AbstractHandler;
import app.railway.control.Block;
import app.railway.control.Block2;
import app.railway.control.BlockDirection;
import app.railway.control.BlockSideInfo;
import app.railway.control.BlockType;
import app.railway.control.BoosterStatus;
import app.railway.control.Combiner;
import app.railway.control.ControlType;
import app.railway.control.CrossingPoint;
import app.railway.control.ElementAttribute;
import app.railway.control.ElementId;
import app.railway.control.EventDispatcher;
import app.railway.control.FeedbackSet;
import app.railway.control.GroupSide;
import app.railway.control.Occupancy2;
import app.railway.control.Polarity;
import app.railway.control.Segment;
import app.railway.control.TaskHolder;
import app.railway.control.Train;
import app.railway.control.TrackFlag;
import app.railway.control.TrackItemSet;
import app.railway.control.TrackObjectType;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;
import c.a.m.e.node.Node;
import app.railway.control.Gauge;
import app.station.listeners.StationListener;
import app.util.AtomicReferenceFactory;
import app.util.Comparisons;
import app.util.EnumBitSet;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public abstract class BaseTrack extends AbstractTrackedEntity<Block, ElementAttribute, StationListener<Block, ElementAttribute>, TrackListener>
		implements Block {
	/**
	 * GUARDED BY THIS OBJECT'S MONITOR. IT STARTS AS FREE AND IS REPLACED ONLY IN hasState OR
	 * hasMark ...
	 */
	private TrainSequence state;
	/**
	 * CURRENT OCCUPANCY, ALSO GUARDED BY THE MONITOR. IT STARTS AS EMPTY AND IS WRITTEN THROUGH
	 * setInfo BY applyAll AND hasOccupancy ...
	 */
	private TrackItemSet info;
	
	/**
	 * BOOSTER STATUS, KEPT OUTSIDE THE PROPERTY MAP. getTiming READS IT AND accepts SWAPS IT ...
	 */
	private final AtomicReference<BoosterStatus> status;
	/**
	 * RUNTIME ENABLED FLAG. ONLY tryEnable CHANGES IT, AND ONLY BY COMPARE-AND-SET ...
	 */
	private final AtomicBoolean active;

	/**
	 * reverseValue HOLDS THE NEXT SIDE'S ASPECT AND IS RETURNED BY getAspect. forwardValue HOLDS
	 * THE PREVIOUS SIDE'S AND IS RETURNED BY getSignalClass. BOTH START AS stopUnknown ...
	 */
	private final AtomicReference<Aspect> forwardValue, reverseValue;
	
	public BaseTrack(String id, String name) {
		super(id, name, ElementAttribute.SHUNT_DISTANCE);
		
		putRawProperty(ElementAttribute.OPTIONS, Block.electrifiedState);
		
		putRawProperty(ElementAttribute.ADDRESS, Address.NONE);
		putRawProperty(ElementAttribute.POLARITY, Polarity.NORMAL);
		putRawBoolean(ElementAttribute.ACTIVE, true);
		putRawProperty(ElementAttribute.TYPE, BlockType.NONE);
		putRawProperty(ElementAttribute.DIRECTION, BlockDirection.PREFERRED);
		putRawProperty(ElementAttribute.GAUGE, Gauge.N);

		// LENGTH AND SLOPE START AT zero. MARGIN (READ BY getLength2) AND SHUNT_DISTANCE (READ BY
		// getLimit) START AT notANumber ...
		putRawFloat   (ElementAttribute.LENGTH, AbstractPropertyHolder.zero);
		putRawFloat   (ElementAttribute.MARGIN, AbstractPropertyHolder.notANumber);
		putRawFloat   (ElementAttribute.SLOPE, AbstractPropertyHolder.zero);
		
		putRawProperty(ElementAttribute.FEEDBACKS, FeedbackSet.EMPTY);
		putRawProperty(ElementAttribute.PREV_SIDE_INFO, BlockSideInfo.EMPTY);
		putRawProperty(ElementAttribute.NEXT_SIDE_INFO, BlockSideInfo.EMPTY);

		putRawFloat(ElementAttribute.SHUNT_DISTANCE, AbstractPropertyHolder.notANumber);
		
		state = TrainSequence.FREE;
		info = TrackItemSet.EMPTY;
		
		status = AtomicReferenceFactory.newAtomicReference(BoosterStatus.UNKNOWN);
		active = new AtomicBoolean(true);
		
		forwardValue = AtomicReferenceFactory.newAtomicReference(Aspect.stopUnknown());
		reverseValue = AtomicReferenceFactory.newAtomicReference(Aspect.stopUnknown());
	}
	
	@Override
	public final Polarity getCircuit() {
		return getPropertyAs(ElementAttribute.POLARITY, Polarity.class);
	}

	/**
	 * getLength2 READS MARGIN, NOT LENGTH. setLength2 WRITES THE SAME KEY, getWeight READS SLOPE
	 * AND getLimit READS SHUNT_DISTANCE ...
	 */
	@Override
	public final float getLength2() {
		return getFloatProperty(ElementAttribute.MARGIN);
	}

	@Override
	public final EnumBitSet<TrackFlag> getOptions() {
		// UNCHECKED: THE PROPERTY IS FETCHED AS A RAW EnumBitSet AND RETURNED AS
		// EnumBitSet<TrackFlag> ...
		return getPropertyAs(ElementAttribute.OPTIONS, EnumBitSet.class);
	}

	@Override
	public final boolean isOn() {
		return getBooleanProperty(ElementAttribute.ACTIVE);
	}

	@Override
	public final ControlType getControlType() {
		return ControlType.VEHICLES;
	}

	@Override
	public final InterfaceSlot getInterfaceSlot() {
		return getPropertyAs(ElementAttribute.INTERFACE, InterfaceSlot.class);
	}

	/**
	 * ControlItem's name for getInterfaceSlot.
	 */
	@Override
	public final InterfaceSlot getTarget() {
		return getInterfaceSlot();
	}

	@Override
	public final void reset3() {
		// REPORTS A NULL INTERFACE THROUGH THE OVERRIDE BELOW, SO AN OWNER GETS applyWire(null,
		// this) BEFORE THE LISTENERS. updateProperty IS NOT CALLED ...
		firePropertyChanged(ElementAttribute.INTERFACE, null);
	}

	@Override
	public final float getLimit() {
		return getFloatProperty(ElementAttribute.SHUNT_DISTANCE);
	}
	
	/**
	 * getNext2 AND getPrevious2 RETURN THE CONNECTED BLOCK FROM NEXT_SIDE_INFO AND PREV_SIDE_INFO.
	 * setCategory AND addCategory WRITE THOSE KEYS ...
	 */
	@Override
	public final Block getNext2() {
		final BlockSideInfo item = getNext();
		
		return item.getConnection();
	}
	
	@Override
	public final Train getJunction() {
		return getPropertyAs(ElementAttribute.STATION, Train.class);
	}
	
	@Override
	public final Block getPrevious2() {
		final BlockSideInfo item = getPrevious();
		
		return item.getConnection();
	}

	@Override
	public final Address getAssignment() {
		return getPropertyAs(ElementAttribute.ADDRESS, Address.class);
	}
	
	@Override
	public final float getWeight() {
		return getFloatProperty(ElementAttribute.SLOPE);
	}

	@Override
	public final CrossingPoint getLocation() {
		return getPropertyAs(ElementAttribute.CROSSING, CrossingPoint.class);
	}
	
	@Override
	public final Block2 getPosition() {
		return getPropertyAs(ElementAttribute.BOOSTER, Block2.class);
	}
	
	@Override
	public final TaskHolder getStatus() {
		return getPropertyAs(ElementAttribute.RELAY, TaskHolder.class);
	}

	@Override
	public final BoosterStatus getTiming() {
		return status.get();
	}
	
	@Override
	public final BlockSideInfo getPrevious() {
		return getPropertyAs(ElementAttribute.PREV_SIDE_INFO, BlockSideInfo.class);
	}

	public final GroupSide resolveMode() {
		// READ THROUGH THE SYNCHRONIZED getState. A SEQUENCE WITH NO ACTIVE TRAIN YIELDS
		// GroupSide.NONE ...
		final TrainTarget train = getState().getActiveTrain();
		
		return train != null ? train.getLocation() : GroupSide.NONE;
	}
	
	protected final Aspect swapReverseValue(Aspect aspect) {
		return reverseValue.getAndSet(aspect);
	}
	
	@Override
	public final void setLength(float length) {
		updateFloat(ElementAttribute.LENGTH, length);
	}
	
	@Override
	public final void setTarget(InterfaceSlot slot) {
		updateProperty(ElementAttribute.INTERFACE, slot);
	}
	
	@Override
	public final void setLocation(CrossingPoint referrer) {
		updateProperty(ElementAttribute.CROSSING, referrer);
	}
	
	@Override
	public final void setId(ElementId value) {
		updateProperty(ElementAttribute.ID, value);
	}
	
	@Override
	public final void setAssignment(Address value) {
		updateProperty(ElementAttribute.ADDRESS, value);
	}
	
	@Override
	public final void setCircuit(Polarity value) {
		updateProperty(ElementAttribute.POLARITY, value);
	}
	
	/**
	 * Sets the owning block registry (null: none); Block's name for setOwner.
	 */
	@Override
	public final void setEntry(TrackListener listener) {
		setOwner(listener);
	}
	
	@Override
	public final void link(Block manager) {
		// owner IS READ ONCE INTO A LOCAL, SO THE CHECK AND THE CALL SEE THE SAME LISTENER.
		// WITHOUT AN OWNER THE CALL DOES NOTHING ...
		final TrackListener target = owner;
		
		if(target != null) {
			target.addBlockReservation(this, manager);
		}
	}
	
	@Override
	protected void firePropertyChanged(ElementAttribute e, Object value) {
		// ADDRESS AND INTERFACE CHANGES ARE ALSO REPORTED TO THE OWNER ...
		if(e == ElementAttribute.ADDRESS) {
			final TrackListener target = owner;
			
			if(target != null) {
				// THE OWNER HEARS OF THE CHANGE BEFORE super NOTIFIES LISTENERS. value IS CAST, SO
				// FOR ADDRESS IT MUST BE AN Address OR NULL ...
				target.applyFeedback((Address)value, this);
			}
		} else if(e == ElementAttribute.INTERFACE) {
			final TrackListener target = owner;
			
			if(target != null) {
				target.applyWire((InterfaceSlot)value, this);
			}
		}
		
		super .firePropertyChanged(e, value);
	}
	
	/**
	 * EACH schedule METHOD, AND dispatchStatus AND self, QUEUES ONE TASK TYPE ON EventDispatcher
	 * WITH getListenerSet() ...
	 */
	protected final void scheduleDirection(GroupSide direction) {EventDispatcher.execute(new UpdateTask(this, getListenerSet(), direction));}
	
	protected final void scheduleAspect(GroupSide side, Aspect aspect) {
		EventDispatcher.execute(new StateTask(this, getListenerSet(), side, aspect));
	}
	
	@Override
	public final void setOwner(BlockDirection value) {
		updateProperty(ElementAttribute.DIRECTION, value);
	}
	
	@Override
	public final void setTransition(FeedbackSet set) {
		updateProperty(ElementAttribute.FEEDBACKS, set);
	}
	
	@Override
	public final void setJunction(Train value) {
		updateProperty(ElementAttribute.STATION, value);
	}

	@Override
	public final void setStatus(TaskHolder relay) {
		updateProperty(ElementAttribute.RELAY, relay);
	}
	
	@Override
	public final void setCategory(BlockSideInfo targets) {
		updateProperty(ElementAttribute.NEXT_SIDE_INFO, targets);
	}
	
	/**
	 * SUBCLASS HOOK. IT RUNS AFTER THE MONITOR IS RELEASED AND BEFORE LISTENERS ARE QUEUED, WITH
	 * THE OLD AND NEW SEQUENCE ...
	 */
	protected void onStateChanged(TrainSequence prev, TrainSequence value) {}

	@Override
	public final void setState(TrainSequence trains) {
		// WITH AN OWNER THE NEW SEQUENCE IS ONLY REQUESTED, AND ONLY WHEN IT DIFFERS FROM
		// getState(). WITHOUT AN OWNER hasState APPLIES IT AT ONCE ...
		final TrackListener target = owner;
		
		if(target == null) {
			hasState   (trains);
		} else {
			if(!getState().equals(trains)) {
				target.requestBlockTrains(this, trains);
			}
		}
	}
	
	@Override
	public final void setType(BlockType value) {
		updateProperty(ElementAttribute.TYPE, value);
	}
	
	public final void scheduleOccupancy(Occupancy2 station) {
		// WRAPPED AS A COMBINER, SO IT TAKES THE SAME OWNER-OR-LOCAL PATH AS applyOccupancy ...
		applyOccupancy(new OccupancyCombiner(this, station));
	}
	
	@Override
	public final void setPosition(Block2 position) {
		updateProperty(ElementAttribute.BOOSTER, position);
	}
	
	@Override
	public final void setOccupancy(TrackItemSet next) {
		final TrackListener target = owner;
		
		if(target == null) {
			hasOccupancy       (next);
		} else {
			// HERE THE CHECK USES Comparisons.equalObjects, WHILE hasOccupancy CALLS equals ON THE
			// STORED SET ...
			if(!Comparisons.equalObjects(getOccupancy(), next)) {
				target.requestBlockWaits(this, next);
			}
		}
	}

	@Override
	public void addDisplayEntry(StationListener listener) {super .addListener(listener);}
	
	@Override
	public final void setRouteSet(Gauge gauge) {
		updateProperty(ElementAttribute.GAUGE, gauge);
	}

	@Override
	public final void setOptions(EnumBitSet<TrackFlag> rs) {
		updateProperty(ElementAttribute.OPTIONS, rs);
	}
	
	@Override
	public final void setName(String value) {
		updateProperty(ElementAttribute.NAME, value);
	}
	
	@Override
	public final void setDescription(String value) {
		updateProperty(ElementAttribute.DESCRIPTION, value);
	}
	
	@Override
	public final boolean applyOccupancy(Combiner<Block, TrackItemSet> combiner) {
		// WITHOUT AN OWNER THE COMBINER RUNS HERE VIA applyAll. OTHERWISE THE OWNER'S
		// updateBlockWaits DECIDES AND ITS RESULT IS RETURNED ...
		final TrackListener target = owner;
		
		if(target == null) {
			return applyAll    (combiner);
		} else {
			return target.updateBlockWaits(this, combiner);
		}
	}
	
	@Override
	public final boolean isFlagged(AbstractHandler handler) {
		// SAME SPLIT AS applyOccupancy, BUT FOR TRAIN STATE. THE LOCAL PATH IS hasMark AND THE
		// OWNER PATH IS updateBlockTrains ...
		final TrackListener target = owner;
		
		if(target == null) {
			return hasMark     (handler);
		} else {
			return target.updateBlockTrains(this, handler);
		}
	}
	
	@Override
	public boolean allows(Aspect aspect, GroupSide direction) { // RETURNS TRUE IF ASPECT CHANGED
		// applyValue RETURNS THE ASPECT IT REPLACED, SO realAspect IS THE OLD VALUE AND THE TASK
		// IS QUEUED WITH IT. E.G. IF THE NEXT SIDE HELD stopUnknown AND A DIFFERENT aspect
		// ARRIVES, reverseValue TAKES aspect AND dirty IS TRUE. A SIDE THAT IS NEITHER NEXT NOR
		// PREVIOUS STORES NOTHING AND GETS aspect BACK, SO dirty IS FALSE ...
		final Aspect realAspect = applyValue(aspect, direction);
		final boolean dirty = !realAspect.equals(aspect);
		
		if(dirty) {
			scheduleAspect(direction, realAspect);
		}
		
		return dirty;
	}
	
	@Override
	public final boolean accepts(BoosterStatus value) {
		// getAndSet MAKES THE SWAP ATOMIC. IF TWO CALLS RACE WITH THE SAME NEW VALUE, ONLY ONE
		// SEES A CHANGE AND DISPATCHES. VALUES ARE COMPARED BY REFERENCE ...
		final BoosterStatus first = status.getAndSet(value);
		final boolean dirty = first != value;
		
		if(dirty) {
			dispatchStatus(first);
		}
		
		return dirty;
	}
	
	@Override
	public boolean tryEnable(boolean value) {
		// SUCCEEDS ONLY WHEN THE FLAG HOLDS THE OPPOSITE VALUE. E.G. WHEN ALREADY ENABLED, value
		// true GIVES compareAndSet(false, true), WHICH FAILS, SO NO TASK IS QUEUED ...
		final boolean ret = active.compareAndSet(!value, value);
		
		if(ret) {
			self();
		}
		
		return ret;
	}
	
	@Override
	public final Aspect getAspect() {
		return reverseValue.get();
	}
	
	public final Aspect aspectFor(GroupSide side) {
		// THE NEXT SIDE READS reverseValue AND THE PREVIOUS SIDE READS forwardValue. ANY OTHER
		// SIDE GETS stopNone WITHOUT READING EITHER ...
		return side.isNext() ? getAspect() : (side.isPrevious() ? getSignalClass() : Aspect.stopNone());
	}
	
	protected final Aspect swapForwardValue(Aspect aspect) {
		return forwardValue.getAndSet(aspect);
	}

	@Override
	public final void addCategory(BlockSideInfo sources) {
		updateProperty(ElementAttribute.PREV_SIDE_INFO, sources);
	}
	
	@Override
	public final void removeTiming(BoosterStatus value) {
		// SETS THE BOOSTER STATUS, LOCALLY VIA accepts OR AS AN OWNER REQUEST. THE REQUEST IS SENT
		// ONLY WHEN THE VALUE DIFFERS FROM getTiming() ...
		final TrackListener target = owner;
		
		if(target == null) {
			accepts          (value);
		} else {
			if(getTiming() != value) {
				target.requestBlockBooster(this, value);
			}
		}
	}

	@Override
	public void setDisplay(StationListener listener) {super .removeListener(listener);}

	@Override
	public final void setFlag(boolean value) {
		// ONLY FORWARDED TO THE OWNER. WITHOUT ONE THE CALL HAS NO EFFECT, AS WITH setActive AND
		// link ...
		final TrackListener target = owner;
		
		if(target != null) {
			target.setReservationDirection(this, value);
		}
	}
	
	@Override
	public final boolean applyAll(Combiner<Block, TrackItemSet> combiner) {
		final TrackItemSet ret, last;
		final boolean dirty;
		
		// THE COMBINER RUNS WHILE THE MONITOR IS HELD, SO NO OTHER WRITER CAN REPLACE info BETWEEN
		// THE READ AND THE WRITE. setInfo RE-ENTERS THE SAME MONITOR. last GOES TO LISTENERS AS
		// THE OLD VALUE ...
		synchronized(this) {
			ret = combiner.combine(this, (last = info));
			dirty = !last.equals(ret);
			
			if(dirty) {
				setInfo(ret);
			}
		}
		
		if(dirty) {
			scheduleInfoChange(last);
		}
		
		return dirty;
	}

	@Override
	public final boolean hasState(TrainSequence trains) {
		final TrainSequence last;
		final boolean dirty;
		
		synchronized(this) {
			// BOTH ASSIGNMENTS HAPPEN INSIDE THE CONDITION: last CAPTURES THE OLD SEQUENCE AND
			// dirty IS TRUE WHEN IT DIFFERS FROM trains ...
			if(dirty = !(last = state).equals(trains)) {
				state = trains;
			}
		}
		
		if(dirty) {
			// THE HOOK RUNS FIRST, SO A SUBCLASS IS UPDATED BEFORE ANY LISTENER TASK IS QUEUED ...
			onStateChanged(last, trains);
			
			scheduleState (last         );
		}
		
		return dirty;
	}
	
	@Override
	public final boolean hasMark(AbstractHandler handler) {
		final TrainSequence next, last;
		final boolean dirty;
		
		synchronized(this) {
			// handler.combine IS CALLED UNDER THE MONITOR WITH THE CURRENT SEQUENCE AND RETURNS
			// THE NEW ONE ...
			next = handler.combine(this, (last = state));
			dirty = !next.equals(last);
			
			if(dirty) {
				state = next;
			}
		}
		
		if(dirty) {
			onStateChanged(last, next);
			
			// AFTER A CHANGE THE HANDLER IS GIVEN THIS BLOCK, AND ONLY THEN ARE LISTENERS QUEUED.
			// AN UNCHANGED RESULT SKIPS BOTH ...
			handler     .handle   (this);
			scheduleState    (last );
		}
		
		return dirty;
	}
	
	@Override
	public final boolean hasOccupancy(TrackItemSet occupancy) {
		final TrackItemSet last;
		final boolean dirty;
		
		synchronized(this) {
			if(dirty = !(last = info).equals(occupancy)) {
				setInfo(occupancy);
			}
		}
		
		if(dirty) {
			scheduleInfoChange(last);
		}
		
		return dirty;
	}
	
	// STORES THE ASPECT FOR THE GIVEN SIDE AND RETURNS THE PREVIOUS ONE ...
	protected final Aspect applyValue(Aspect aspect, GroupSide direction) {
		return (direction.isNext() ? swapReverseValue(aspect) : (direction.isPrevious() ? swapForwardValue(aspect) : aspect));
	}
	
	protected final void scheduleState(TrainSequence previous) {EventDispatcher.execute(new PlaceTask(this, getListenerSet(), previous));}
	
	/**
	 * SYNCHRONIZED, LIKE getOccupancy, SO A SUBCLASS CALLING IT OUTSIDE applyAll OR hasOccupancy
	 * STILL WRITES UNDER THE MONITOR ...
	 */
	protected synchronized void setInfo (TrackItemSet value) {info = value;}
	
	@Override
	public final void setActive(boolean value) {
		// ONLY FORWARDED TO THE OWNER AS releaseBlockReservation. WITHOUT ONE IT DOES NOTHING ...
		final TrackListener target = owner;
		
		if(target != null) {
			target.releaseBlockReservation(this, value);
		}
	}
	
	@Override
	public final BlockSideInfo getNext() {
		return getPropertyAs(ElementAttribute.NEXT_SIDE_INFO, BlockSideInfo.class);
	}

	@Override
	public final BlockDirection getDirection() {
		return getPropertyAs(ElementAttribute.DIRECTION, BlockDirection.class);
	}

	protected final void scheduleInfoChange(TrackItemSet prev) {EventDispatcher.execute(new ActionTask(this, getListenerSet(), prev));}
	
	public final void setEnabled(boolean value) {
		// COMPARES AGAINST THE ATOMIC FLAG (isEnabled), NOT THE ACTIVE PROPERTY SET BY setOn. THE
		// OWNER IS ASKED ONLY WHEN THE FLAG WOULD CHANGE ...
		final TrackListener target = owner;
		
		if(target == null) {
			tryEnable(value);
		} else {
			if(isEnabled() != value) {
				target.requestBlockWired(this, value);
			}
		}
	}

	/**
	 * SENDS source AS A ClearVehicleOp COMBINER THROUGH applyOccupancy, SO AN OWNER APPLIES IT
	 * WHEN ONE IS SET ...
	 */
	public final void notifyEvent(Segment source) {applyOccupancy(new ClearVehicleOp(this, source));}
	
	protected final void dispatchStatus(BoosterStatus previous) {EventDispatcher.execute(new ChangeTask2(this, getListenerSet(), previous));}
	
	public final Occupancy2 findNetInfo(Segment target) {
		// LOOKS UP target IN THE OCCUPANCY SET, WHICH IS READ UNDER THE MONITOR ...
		return getOccupancy().findByKey(target);
	}

	@Override
	public final FeedbackSet getTransition() {
		return getPropertyAs(ElementAttribute.FEEDBACKS, FeedbackSet.class);
	}

	@Override
	public final void setLimit(float distance) {
		updateFloat(ElementAttribute.SHUNT_DISTANCE, distance);
	}

	@Override
	public final Aspect getSignalClass() {
		return forwardValue.get();
	}
	
	@Override
	public final void setLength2(float value) {
		updateFloat(ElementAttribute.MARGIN, value);
	}
	
	@Override
	public final void setOn(boolean value) {
		updateBoolean(ElementAttribute.ACTIVE, value);
	}

	/**
	 * READS THE ATOMIC FLAG, WHILE isOn() READS THE ACTIVE PROPERTY. THE TWO ARE SET
	 * INDEPENDENTLY ...
	 */
	@Override
	public final boolean isEnabled() {
		return active.get();
	}
	
	@Override
	public final float getLength() {
		return getFloatProperty(ElementAttribute.LENGTH);
	}
	
	@Override
	public final BlockType getType() {
		return getPropertyAs(ElementAttribute.TYPE, BlockType.class);
	}
	
	@Override
	public final void setWeight(float value) {
		updateFloat(ElementAttribute.SLOPE, value);
	}
	
	@Override
	public final synchronized TrackItemSet getOccupancy() {
		return info;
	}
	
	/**
	 * THIS RETURNS THE NODE OF THE NEXT SIDE, AND getMainDisplay RETURNS THAT OF THE PREVIOUS SIDE
	 * ...
	 */
	@Override
	public final Node getDisplay() {
		return getNext().getNode();
	}

	/**
	 * QUEUES A ForwardingHandler TASK. tryEnable CALLS THIS ON EACH SUCCESSFUL FLIP ...
	 */
	protected final void self() {EventDispatcher.execute(new ForwardingHandler(this, getListenerSet()));}
	
	@Override
	public final synchronized TrainSequence getState() {return state;}
	
	public final ControlInterface getInterfaceConfig() {
		// NULL WHEN NO INTERFACE SLOT HAS BEEN SET ...
		final InterfaceSlot obj = getInterfaceSlot();
		
		return obj == null ? null : obj.getInterface();
	}

	@Override
	public final void setComment(String value) {
		updateProperty(ElementAttribute.COMMENT, value);
	}

	@Override
	public final Gauge getRouteSet() {
		return getPropertyAs(ElementAttribute.GAUGE, Gauge.class);
	}
	
	@Override
	public final Node getMainDisplay() {
		return getPrevious().getNode();
	}
	
	@Override
	public final TrackObjectType getOwner() {return TrackObjectType.BLOCK;}
}
