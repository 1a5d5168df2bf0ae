/*
 * Watches one block for a train that matches this element and reports it to a ChangeListener.
 * handle builds one session, chosen by getType. open registers the session as a block listener,
 * and close or disposal of the block removes it. Each session reacts to train, occupancy or aspect
 * events and calls report when it finds a match. isMatching compares against getTarget, or else
 * against the train type read from the profile slot. ENTER, RESERVE and WAIT sessions keep a
 * volatile segment, so accept stays true while their match holds.
 */
package app.railway.control;

import app.station.listeners.BaseGroupListener;
import app.util.Comparisons;
import app.util.Slot;
import c.a.m.e.node.GroupNode2;

public final class BlockController extends TypedTrackElement<Segment, Block> {

	abstract class BaseState extends BaseGroupListener implements SignalSession {

		private final
			ChangeListener	owner;
		
		public BaseState(ChangeListener owner) {
			
			this.owner	= owner;
		}

		@Override
		public void	notifyDisposed(Attribute2 item) {
			// The disposed item is cast to Block, and visit unhooks this session from it.
			visit((Block)item);
		}
		@Override
		public final void close() {
			Block b	= BlockController.this.getElement();
			if (b != null) {
				// open() adds and close() removes the listener, as in AccessoryTarget.
				b.removeListener(this);
			}
		}

		/**
		 * A set target must be the very same object as v. Without a target, any segment matches
		 * when no train type is set; otherwise v's type must equal it, so v must be non-null in
		 * that case.
		 */
		protected final boolean	isMatching(Segment v) {
			
			Segment	ref = BlockController.this.getTarget();
			if (ref != null) {
				return	ref == v;
			}
			Vehicle2 vt = BlockController.this.getTrainType();
			return	vt == null || vt.equals(v.getType());
		}
		@Override
		public final void	open() {
			Block b	= BlockController.this.getElement();
			if (b != null) {
				b.addListener(this);
			}
		}

		protected final void	report(Segment v) {
			owner.onChange(this,v);
		}
		/**
		 * The block was disposed: the session lets it go.
		 */
		public final void visit(Block b) {
			b.removeListener (this);
		}
	}

	final class EnterState extends BaseState {
	
		/**
		 * Volatile so that accept reads the latest value written by onTrainChanged or
		 * onItemsChanged, even from another thread.
		 */
		private volatile Segment	current;
		
		public EnterState(ChangeListener owner) {
			super(owner);
		}
		@Override
		public final boolean	accept(SpeedSource s) {
			return	current != null;
		}
		@Override
		public void	onTrainChanged(Block state, TrainSequence signals) {
			TrainTarget item = state.getState().getActiveTrain();
			// Needs a moving active train at a side the mode covers; every other case falls
			// through to clearing current.
			if (item != null && item.isMoving() && BlockController.this.getMode().covers(item.getLocation())) {
				Segment v	= item.getTrain();
				// Zero-length segments never count as entering.
				if (v.getLength() > 0 && isMatching(v)) {
					// Kept even when no report follows, so accept stays true until the signals
					// are free or a stopped train is active.
					current	= v;
					if (signals.isFree() || signals.hasStoppedActive()) {
						report(v);
					}
					return;
				}
			}
			current	= null;
		}
		@Override
		public void onItemsChanged(Block state, TrackItemSet others) {
			Segment	v	= current;
			if (v != null) {
				// Once the tracked segment's occupancy has elapsed, accept turns false. If there
				// is no entry for it, current is left as it is.
				Occupancy2 p = state.getOccupancy().findByKey(v);
				if (p != null && p.hasElapsed()) {
					current	= null;
				}
			}
		}
	} // EnterState

	final class LeaveState extends BaseState {
		public LeaveState(ChangeListener owner) {
			super(owner);
		}

		@Override
		public final boolean	accept(SpeedSource s) {
			return	false;
		}
		@Override
		public void	onAspectChanged(Block current, GroupSide side, Aspect caution) {
			
			// Acts only when the new aspect is a caution type, the side is covered, and the signal
			// standing at that side is not itself a caution type.
			if (caution != null && caution.isCautionType() && BlockController.this.getMode().covers(side)
				    &&	!RouteUtils.getSignalAt(current, side).isCautionType()
					) {
				TrainTarget outgoing	= current.getState().getNeighbor(side);
				if (outgoing != null && outgoing.isMoving()) {
					Segment outView	= outgoing.getTrain();
					// Only a moving, matching neighbor whose segment has zero length is followed
					// further.
					if (outView.getLength() == 0 && isMatching (outView)) {
						GroupNode2 n = RouteUtils.getFirstNode(current, side);
						if (n != null) {
							Block next = (Block)n.getContent();
							if (next != null) {
								// The same segment is looked up in the block behind the first node
								// on that side, and it is reported only if a controlled train
								// holds it there.
								outgoing	= next.getState().getTrainOnBlock (outView);
								if (outgoing != null && outgoing.isControlled()) {
									report(outView);
								}
							}
						}
					}
				}
			}
		}
	}
	// LeaveState

	final class ReadyState extends BaseState {

		public ReadyState(ChangeListener owner) {
			
			super(owner);
			
		}
		@Override
		public final boolean	accept(SpeedSource s) {
			return	false;
		}
		@Override
		public void	onItemsChanged(Block state, TrackItemSet reserved) {
			// Every elapsed reservation is checked, so one call can report several segments. A
			// report needs a match, a side fit, and no occupancy entry left for that segment.
			for (Occupancy2 v: reserved) {
				if (v.hasElapsed()) {
					Segment vehicle	= v.getItem();
					if (isMatching(vehicle)) {
						GroupSide side	= BlockController.this.getMode();
						// lookupState gives NONE when the train is not on the block.
						if (side.isBoth() || lookupState(state,vehicle) == side) {
							Occupancy2 owner	= state.getOccupancy().findByKey(vehicle);
							if (owner == null) {
								report (vehicle);
							}
						}
					}
				}
			}
		}
	}
	// ReadyState

	final class ReleaseState extends BaseState {

		public ReleaseState(ChangeListener owner) {
		
			super(owner);
		}
		@Override
		public final boolean	accept(SpeedSource s) {
			return	false;
		}
		@Override
		public void onTrainChanged(Block block, TrainSequence signals) {
			
			// Only a free block counts, and the train is taken from the signal sequence rather
			// than from the block.
			if (block.getState().isFree()) {
				TrainTarget src	= signals.getActiveTrain();
				if (src != null && src.isActive() && BlockController.this.getMode().covers(src.getLocation())) {
					Segment v	= src.getTrain();
					if (isMatching(v)) {
						report(v);
					}
				}
			}
		}		

	}
	// ReleaseState

	final class ReserveState extends BaseState {

		private volatile Segment	current;
		
		public ReserveState(ChangeListener owner) {
			super(owner);
		}	
		
		@Override
		public final boolean	accept(SpeedSource s) {
			
			return	current != null;
		}
		@Override
		public void onTrainChanged(Block block, TrainSequence signals) {
			TrainTarget src	= block.getState().getActiveTrain();
			// Needs a controlled train, not a moving one as in EnterState. current is kept even
			// when the signals are not free, so accept can be true without any report.
			if (src != null && src.isControlled() && BlockController.this.getMode().covers(src.getLocation())) {
				Segment v	= src.getTrain();
				if (isMatching (v)) {
					current	= v;
					if (signals.isFree()) {
						report(v);
					}
					return;
				}
			}
			current	= null;
		}
	}
	// ReserveState
	
	final class WaitState extends BaseState {

		private volatile Segment	pendingSegment;
		
		public WaitState(ChangeListener  reporter) {
			super(reporter);
		}
		
		@Override
		public final boolean accept(SpeedSource src) {
			
			return	pendingSegment != null;
		}
		@Override
		public void onItemsChanged(Block block, TrackItemSet reserved) {
			// Scans the block's own occupancy, not the reserved set. The first entry that is
			// elapsed, matching and side-fitting wins and ends the scan.
			for (Occupancy2 owner: block.getOccupancy()) {
				if (owner.hasElapsed()) {
					Segment other	= owner.getItem();
					if (isMatching(other)) {
						GroupSide side	= BlockController.this.getMode();
						if (side.isBoth() || lookupState(block,other) == side) {
							Segment preferred = other;
							pendingSegment	= preferred;

							Occupancy2 owner2	= reserved.findByKey(preferred);
							// Reported unless the reserved set already holds this segment as
							// elapsed.
							if (owner2 == null || !owner2.hasElapsed()) {
								report(preferred);
							}
							return;
						}
					}
				}
			}
			// No entry qualified, so accept turns false.
			pendingSegment	= null;
		}
		
	}

	static GroupSide	lookupState(Block src, Segment v) {
		TrainTarget item = src.getState().getTrainOnBlock(v);
		return	item != null	? item.getLocation() : GroupSide.NONE;
	}

	/**
	 * Profile slot of the vehicle, or null when there is no vehicle. getTrainType reads it on each
	 * call.
	 */
	private final
		Slot<Vehicle2> trainRef;
	
	public BlockController(Segment segment, Vehicle2 vehicle, Block source, GroupSide side, GroupState state) {

		super(segment,source,side,state);

		this.trainRef	= vehicle != null ? vehicle.getProfile() : null;
	}


	@Override
	public SignalSession handle(ChangeListener reporter) {
		
		SignalSession result = null;
		
		// Types without a case here leave result null.
		switch (getType()) {		
	
		case RESERVE:	result	= new ReserveState(reporter); break;
		case ENTER:		result	= new EnterState(reporter); break;

		case WAIT:		result	= new WaitState(reporter); break;
		case READY:		result	= new ReadyState(reporter); break;

		case LEAVE:		result	= new LeaveState(reporter); break;
		case RELEASE:	result	= new ReleaseState(reporter); break;

		}
		return result;
	}
	
	
	@Override
	public boolean equals(Object other) {
		
		// Requires exactly this class before comparing the fields.
		return	this == other
				||	other != null
					&&	BlockController.class == other.getClass() && isEqualTo((BlockController)other);
	}
	
	@Override
	public Category getCategory() {
		return	Category.BLOCK;
	}

	public Vehicle2 getTrainType() {
		 			
		return trainRef != null ? trainRef.get() : null;
	}

	@Override
	public int hashCode() {
		// Mixes the slot's hash into the base hash; a null slot adds 0.
		return	super.hashCode() * 31 + (trainRef != null ? trainRef.hashCode() : 0 );
	}
	
	public boolean isEqualTo(BlockController other) {
		
		// Base comparison from isSameAs, plus train slots that are equal according to
		// Comparisons.equalObjects.
		return	 isSameAs (other) && Comparisons.equalObjects(trainRef, other.trainRef);

	}

	@Override
	public String toString() {
		
		Block t	= getElement();
		
		// Shows "-" when no block is attached.
		return "Train block='" + (t != null ? t.getName() : "-") + "', state=" + getType();
	}

	

}
