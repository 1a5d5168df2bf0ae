/*
 * KEEPS TWO CHAINS OF CONTROLLERS FOR EACH ACCESSORY ADDRESS IN THE MODULE, ONE FOR RED AND ONE
 * FOR GREEN, AND HANDS THE MATCHING CHAIN BACK FROM createCommand. register AND unregister TURN AN
 * Address2 INTO A SLOT PAIR AND EDIT THE CHAINS UNDER THE MODULE'S OWN MONITOR. THEY CALL
 * notifySlotChanged AFTER THE LOCK IS RELEASED, AND ONLY WHEN A CHAIN REALLY CHANGED ...
 */
package accessory;

import app.railway.control.AccessoryState3;
import app.railway.control.Address2;
import app.railway.control.ChainNode;
import app.railway.control.Controller;
import app.railway.control.FunctionNode;

public final class AccessoryModule extends SignalTaskDispatcher {
	private final int startIndex, offset;
	/**
	 * slots[2*i] HOLDS THE RED CHAIN AND slots[2*i+1] THE GREEN CHAIN FOR ADDRESS INDEX i. EVERY
	 * ENTRY STARTS AS NULL, WHICH addToSlot TREATS AS AN EMPTY CHAIN ...
	 */
	private final FunctionNode[] slots;
	
	public AccessoryModule(RouteTrackerListener device, int startIndex, int max, int slots) {
		super(device);
		
		this.startIndex = startIndex;
		this.offset = max;
		
		this.slots = new FunctionNode[slots << 1]; // 2 SLOTS PER ADDRESS, RED AND GREEN ...
	}
	
	/**
	 * PREPENDS target TO THE CHAIN AT index UNLESS IT IS ALREADY THERE. A DUPLICATE register
	 * THEREFORE LEAVES THE SLOT AS IT IS AND RETURNS FALSE ...
	 */
	private synchronized boolean addToSlot(Controller target, int index) {
		boolean ret = false;
		
		final FunctionNode required = slots[index];
		
		if(required == null || !required.contains(target)) {
			slots[index] = new FunctionNode(target, required);
			
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * A REFERENCE FROM without THAT IS THE SAME AS THE OLD ONE IS TAKEN TO MEAN NOTHING WAS
	 * REMOVED, SO THE SLOT IS LEFT ALONE AND FALSE IS RETURNED ...
	 */
	private synchronized boolean removeFromSlot(Controller target, int index) {
		boolean ret  = false;
		
		final ChainNode required = slots[index];
		
		if(required != null) {
			final FunctionNode replacement = (FunctionNode)required.without(target);
			
			if(replacement != required) {
				slots[index] = replacement;
				ret = true;
			}
		}
		
		return ret;
	}

	/**
	 * BOTH PREFERS THE RED CHAIN AND FALLS BACK TO GREEN ONLY WHEN RED IS NULL. E.G. INDEX 3 READS
	 * slots[6] OR slots[7]. UNLIKE register, THE INDEX IS NOT RANGE CHECKED HERE ...
	 */
	@Override
	public FunctionNode createCommand(int index, AccessoryState3 state) {
		index <<= 1; // 2 SLOTS PER ADDRESS, RED AND GREEN ...
		
		synchronized(this) {
			switch(state) {
				case RED:
					return slots[index];
				case GREEN:
					return slots[index + 1];
				case BOTH:
					return slots[index] == null ? slots[index + 1] : slots[index];
				default:
					return null;
			}
		}
	}
	
	public void register(Controller target, Address2 item) {
		// THE ADDRESS NUMBER IS MADE RELATIVE TO max(). E.G. WITH max() 10, ADDRESS 12 GIVES INDEX
		// 2, SO SLOT 4 IS RED AND SLOT 5 IS GREEN. NUMBERS OUTSIDE 0..getSlotCount()-1 ARE IGNORED
		// WITHOUT NOTICE ...
		final int index  = item.getNumber() - max();
		
		if(index >= 0 && index < getSlotCount()) {
			final AccessoryState3 direction = item.getDirection();
			
			int slot = index << 1; // 2 SLOTS PER ADDRESS, RED AND GREEN ...
			
			boolean dirty = false;
			
			synchronized(this) {
				// BOTH IS TESTED FIRST AND ADDS TO THE RED SLOT AND THEN THE GREEN ONE. ++slot
				// MOVES TO THE ODD GREEN ENTRY BEFORE THE CALL ...
				if(direction.isBoth()) {
					dirty |= addToSlot(target, slot++);
					dirty |= addToSlot(target, slot  );
				} else if(direction.isGreen()) {
					dirty |= addToSlot(target, ++slot  );
				} else if(direction.isRed  ()) {
					dirty |= addToSlot(target, slot    );
				}
			}
			
			// NOTIFIES ONCE PER CALL, OUTSIDE THE LOCK, EVEN WHEN BOTH SLOTS CHANGED ...
			if(dirty) {
				notifySlotChanged(index, item);
			}
		}
	}

	/**
	 * THERE ARE TWO ARRAY ENTRIES PER ADDRESS, SO THIS GIVES BACK THE slots COUNT PASSED TO THE
	 * CONSTRUCTOR ...
	 */
	@Override
	public int getSlotCount() {return slots.length >>> 1;}
	
	public void unregister(Controller target, Address2 item) {
		// USES THE SAME MAPPING AND RANGE RULE AS register, SO THIS UNDOES A register MADE WITH
		// THE SAME ITEM ...
		final int index  = item.getNumber() - max();
		
		if(index >= 0 && index < getSlotCount()) {
			final AccessoryState3 direction = item.getDirection();
			
			int slot = index << 1; // 2 SLOTS PER ADDRESS, RED AND GREEN ...
			
			boolean dirty = false;
			
			synchronized(this) {
				if(direction.isBoth()) {
					dirty |= removeFromSlot(target, slot++);
					dirty |= removeFromSlot(target, slot  );
				} else if(direction.isGreen()) {
					dirty |= removeFromSlot(target, ++slot  );
				} else if(direction.isRed  ()) {
					dirty |= removeFromSlot(target, slot    );
				}
			}
			
			if(dirty) {
				notifySlotChanged(index, item);
			}
		}
	}

	@Override
	public int min() {return startIndex;}
	
	@Override
	public int max() {return offset;}
	
	@Override
	public String toString() {
		return "Accessory module " + startIndex;
	}
}
