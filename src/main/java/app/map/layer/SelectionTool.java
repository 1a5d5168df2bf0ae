package app.map.layer;

import app.railway.control.Attribute2;
import app.railway.control.RouteHandler;
import app.railway.control.SegmentType;
import app.railway.control.Target;
import accessory.CarList;
import app.text.TextDirection;

/**
 * Element handler for a name tooltip.
 */
public final class SelectionTool extends BaseItem<StyledItem> {

    /**
     * One listener instance serves every item, so add and remove calls must pass this same object
     * to match.
     */
    private final RouteHandler listener = new PropertyListener(this);

    /**
     * Creates a new instance.
     *
     * @param item      {@link StyledItem}
     * @param direction {@link TextDirection}
     */
    public SelectionTool(final StyledItem item, final TextDirection direction) {
        super(item, direction);
    }

    /**
     * Shows the tooltip.
     *
     * @param art     {@link ToolContext}
     * @param item    {@link Target}
     * @param anchorX Anchor X coordinate
     * @param anchorY Anchor Y coordinate
     */
    public void showTooltip(final ToolContext art,
            final Target item, final double anchorX, final double anchorY) {
        // The bounds are extended to the anchor before any branch, so every branch draws from that
        // anchor.
        extend(anchorX, anchorY);
        if (null == item) {
            art.resetState();
            this.bounds.resize(art.iconFor(SegmentType.NONE));
        } else if (art.getMode().isEdit()) {
            art.resetState();
            // Below scale 1.25 only the type icon is drawn; at 1.25 or above the name is drawn,
            // truncated with limit 12.
            if (art.getScale() < 1.25) {
                this.bounds.resize(art.iconFor(item.getType()));
            } else {
                final String name = truncate(item.getName(), 12);
                final Palette palette = art.getPalette();
                art.setOrigin(palette.getPadX(), palette.getPadY());
                art.drawLabel(name, getOwner(), this.bounds);
            }
        } else {
            // In control and icon modes the item becomes the draw target; an empty car list shows
            // the type icon instead of cars.
            final CarList block = item.getBlock();
            art.setSignal(item);
            if (block.isEmpty()) {
                this.bounds.resize(art.iconFor(item.getType()));
            } else {
                art.drawCars(block, item.getSafety(), getOwner(), this.bounds);
            }
        }
    }

    /**
     * Sets the selected item
     *
     * @param newValue {@link Target}
     */
    public void setSelected(final Target newValue) {
        final Attribute2 oldValue = onDone();
        // The same value, including null to null, changes nothing and does not call stop().
        if (newValue != oldValue) {
            if (null != newValue) {
                newValue.removeListener(this.listener);
            }
            if (null != oldValue) {
                oldValue.addListener(this.listener);
            }
            stop();
        }
    }

    /**
     * Applies a repeated action.
     *
     * @param item  {@link Target}
     * @param input {@link InputState}
     */
    public void handleAction(final Target item, final InputState input) {
        // Repeat wins over toggle and double click; an already empty car list is not written back.
        if (input.isRepeat()) {
            // Repeat -> Remove
            final CarList state = item.getBlock();
            if (!state.isEmpty()) {
                item.setBlock(state.clear());
            }
        } else if (input.isToggle()) {
            // Toggle -> Toggle state
            item.setOn(!item.isOn());
        } else if (input.getCount() == 2) {
            // Double Click -> Apply
            input.wantsMenu(item);
        }
    }

    /**
     * Deselects the item if it is the selected one.
     *
     * @param item Removed {@link Target}
     */
    void onItemRemoved(final Target item) {
        // Reference comparison: only the selected instance clears the selection.
        if (onDone() == item) {
            select(null);
        }
    }

    /**
     * Selects the item.
     *
     * @param newValue {@link Target}
     */
    public void select(final Target newValue) {
        // The selection lives in the executor's text style holder; with no holder, the new value
        // is set as the style itself.
        final LaneHolder holder = this.executor.getTextStyle();
        final Target old = null != holder ? holder.getLaneValue() : null;
        // The listener is removed from the old value before the swap and added to the new one
        // after it, so it follows the current value.
        if (old != newValue) {
            if (null != old) {
                old.removeListener(this.listener);
            }
            if (null == holder) {
                this.executor.setStyle(newValue);
            } else {
                holder.setLane(newValue);
            }
            if (null != newValue) {
                newValue.addListener(this.listener);
            }
            // start() runs only on a real change.
            start();
        }
    }

    /**
     * Removes listeners from this item.
     */
    public void unsubscribe() {
        final Target old = onDone();
        if (null != old) {
            old.removeListener(this.listener);
        }
    }

    /**
     * Gets the underlying item.
     *
     * @return Underlying {@link Target}
     */
    public Target onDone() {
        final LaneHolder holder = this.executor.getTextStyle();
        // Null when the executor has no holder.
        return null != holder ? holder.getLaneValue() : null;
    }
}
