/*
 * Ties one drawn block item to the block held by the executor label. select and setSelection move
 * selectionListener between blocks and call setFocus, which moves focusListener to the selected
 * block's active segment, so each listener sits on at most one object. drawItem sizes or paints
 * the item through the ToolContext, depending on mode and scale. handleAction turns drags and
 * clicks into segment entries, block flags, a lock toggle or a menu request.
 */
package app.map.layer;

import app.railway.control.Block;
import app.railway.control.BlockChangeType;
import app.railway.control.BlockType;
import app.railway.control.RouteUtils;
import app.railway.control.Segment;
import app.railway.control.Train;
import app.railway.control.TrackItemSet;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;
import app.railway.control.WaitProgress;
import app.station.listeners.EmptyBlockListener;
import app.station.listeners.SegmentListener;
import app.text.TextDirection;

public final class ItemGroup extends BaseItem<ItemView> {

	/**
	 * Segment whose listener is attached. At most one segment holds focusListener at a time.
	 */
	private Segment focus; // automation being focused
	
	
	/**
	 * Attached to the selected block; created once and then moved between blocks.
	 */
	private final EmptyBlockListener selectionListener;
	/**
	 * Moved by setFocus onto whichever segment is focused.
	 */
	private final SegmentListener focusListener;

	public ItemGroup(ItemView builder, TextDirection dir) {
		super(builder, dir);
		this.selectionListener = new ItemListener(this);
		this.focusListener = new PointListener(this);
	}

	/**
	 * Flips the on state, so each call undoes the one before.
	 */
	private static void setLocked(Block block) {
		block.setOn(!block.isOn());
	}
	
	/**
	 * Updates item display
	 * @param context render context
	 * @param sel associated occupancy
	 * @param scale scale size of the drawn item
	 */
	public void drawItem(ToolContext context, Block sel, double scale, double x, double y) {
		extend(x, y);
		if (sel == null) {
			// A null block resets the context state before the bounds are sized.
			context.resetState();
			// With no block, the bounds take the length of BlockType.NONE.
			bounds.resize(context.blockLength(BlockType.NONE, scale));
		}
		else if (context.getMode().isEdit()) {
			context.resetState();
			// Below scale 1.25 only the bounds are sized. At larger scales the name is drawn, cut
			// to 12 characters.
			if (context.getScale() < 1.25)
				bounds.resize(context.blockLength(sel.getType(), scale));
			else {
				// In edit mode at larger scales the label is drawn into the existing bounds, which
				// are not resized here.
				String name = truncate(sel.getName(), 12);
				Train junc = sel.getJunction();
				Palette pref = context.getPalette();
				// A block with a junction is drawn in the highlight colour, otherwise in the idle
				// colour.
				context.setPen(junc != null ? pref.getHighlightColor() : pref.getIdleColor(), pref.getFont());
				context.drawLabel(name, getOwner(), bounds);
			}
		}
		else {
			// In run mode the block's state gives the train now moving on it, if any.
			TrainSequence states = sel.getState();
			TrainTarget moving = states.getActiveTrain();
			// The target is passed even when null, so the context sees that no train is moving.
			context.setTrainTarget(sel, moving);
			// With no train, the bounds take the block type's length; with one, drawTrain paints
			// the sequence and occupancy into the existing bounds.
			if (moving == null) {
				bounds.resize(context.blockLength(sel.getType(), scale));
			}
			else
				context.drawTrain(states, sel.getOccupancy(), owner, bounds);
		}
	}

	public void setFocus(Segment seg) {
		// Compared by reference. The listener leaves the old segment before the field changes.
		if (focus != seg) {
			if (focus != null) {
				focus.removeListener(focusListener);
			}
			this.focus = seg;
			if (seg != null) {
				seg.addListener(focusListener);				}
		}
	}

	/**
	 * Moves the selection listener from the given block to the current one and focuses the segment
	 * of the current one
	 * @param sel block selected before the executor label changed
	 */
	public void setSelection(Block sel) {
		// The current block is read from the executor label, which already holds the new value.
		Block old = onDone();
		// sel is the block selected before and old the current one. The listener leaves sel and
		// joins old, and the focus follows old's active segment, or clears when old is null.
		if (sel != old) {
			if (sel != null) {
				sel.removeListener(selectionListener);
			}
			
			Segment focusOn;
			if (old != null) {
				old.addListener(selectionListener);
				focusOn = old.getState().getActiveBlock();	
			}
			else
				focusOn = null;
			setFocus(focusOn);
			// stop runs only when the selection actually changed.
			stop();
		}
	}
	

	/**
	 * Activates current item
	 * @param sel selected occupancy
	 * @param state input state
	 */
	public void handleAction(Block sel, InputState state) {
		boolean additive = state.isAdditive();
		boolean dragging = state.isMoveEvent();
		if (dragging) {
			Block threat = null;
			// A drag with a count above 1 passes the block as the change argument; otherwise null
			// is passed.
			if (state.getCount() > 1) {
				threat = sel;
			}
			
			Segment focus = sel.getState().getActiveBlock();
			// With an active segment the drag becomes a change entry on it. Without one, a primary
			// drag sets the block's flag and a secondary drag its active state, both to the
			// additive value.
			if (focus != null) {
				// Primary drags fire release changes and others fire reservation changes. Additive
				// input turns ADD into REMOVE.
				if (state.isPrimary()) {
					focus.setEntry(additive ? BlockChangeType.REMOVE_RELEASE : BlockChangeType.ADD_RELEASE, threat);
				}
				else {
					focus.setEntry(additive ? BlockChangeType.REMOVE_RESERVATION : BlockChangeType.ADD_RESERVATION, threat);
				}
			} 
			else if (state.isPrimary())
				sel.setFlag(additive);
			else
				sel.setActive(additive);
			// Drags never fall through to the click handling below.
			return;
		}
			
		// activate on click
		if (state.isPrimary()) {
			TrainTarget moving = sel.getState().getActiveTrain();
			if (moving != null) {
				Segment train = moving.getTrain();
				// Additive clicks on a moving train return here. Occupancy is cleared only when
				// the wait is non-null, non-zero and elapsed.
				if (additive) {
					WaitProgress status = RouteUtils.getSpeedFor(sel, train);
					if (status != null && !status.isZero() && status.hasElapsed()) {
						sel.setOccupancy(TrackItemSet.EMPTY);
					}
					return;
				}
				// With options present the lock is never toggled. The attachment flag is cleared
				// only if the train's mode block is this block.
				if (!moving.getOptions().isEmpty()) {
					// The train's reservation control is compared with this block by reference.
					Block seg = train.getReservation().getControl();
					if (seg == sel)
						sel.setAttachmentFlag(train, false);
					return;
				}
			}
			// Reached when no train is moving, or when the train has no options and the click is
			// not additive.
			setLocked(sel);
		}
		else if (additive) {
			// remove occupancy after secondary click
			Segment seg = sel.getState().getActiveBlock();
			if (seg != null) {
				seg.setEntry(BlockChangeType.REMOVE_BLOCK, null);
			}
		}
		else if (state.getCount() == 2) {
			// A non-additive secondary press asks for the menu only on a count of 2; other counts
			// do nothing.
			state.wantsMenu(sel);
		}
	}

	void onRemoved(Block sel) {
		// Clears the selection only when the removed block is the one selected.
		if (onDone() == sel) {
			select(null);
		}
	}
	
	public void select(Block sel) {
		// The label itself is read here, not just its block, because it is repointed or created
		// below.
		BlockHolder selected = executor.getLabel();
		Block old = selected != null ? selected.getBlock() : null;
		if (old != sel) {
			if (old != null) {
				// The listener leaves the old block and joins the new one, as in setSelection.
				old.removeListener(selectionListener);
			}
			
			// With no label yet, a panel is shown for the block; otherwise the existing label is
			// repointed.
			if (selected == null)
				executor.showPanel(sel);
			else
				selected.setBlock(sel);
		
			// The new block gets the listener and its active segment the focus; a null block
			// clears the focus.
			if (sel != null) { 
				sel.addListener(selectionListener);
				setFocus(sel.getState().getActiveBlock());
			}
			else
				setFocus(null);
			// start runs only after a real change, once the listeners and focus are in place.
			start();
		}
	}
	

	/**
	 * Stops listening
	 */
	public void unlisten() {
		// Detaches both listeners but leaves the label and its block as they are.
		Block old = onDone();
		if (old != null)
			old.removeListener(selectionListener);
		setFocus(null);
	}
	
	/**
	 * Returns the block of the current label, or null when no label exists.
	 */
	public Block onDone() {
		BlockHolder selected = executor.getLabel();
		return selected != null ? selected.getBlock() : null;
	}

	
}
