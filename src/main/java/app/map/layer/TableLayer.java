package app.map.layer;

import app.drawing.Bounds;
import app.drawing.Point;
import app.railway.control.Block;
import app.railway.control.Indication;
import app.railway.control.Occupancy;
import app.railway.control.RollingStock;
import app.text.TextDirection;

/**
 * Abstract base class for table items.
 *
 * @param <A> Associated element type
 */
public abstract class TableLayer<A extends Indication>
        extends AccessoryPanel<ShapedItem, A>
        implements SizedTarget, TrainLike, CompositeStyle {

    private final ItemGroup selectionHelper;
    private final BlockController blockController;

    /**
     * Produces a new {@link TableLayer} instance.
     *
     * @param direction {@link TextDirection}
     */
    protected TableLayer(final TextDirection direction) {
        this.selectionHelper = new ItemGroup(this, direction);
        this.blockController = new BlockController(this, direction);
    }

    @Override
    protected final void onAccessoryChanged() {
        // The reload is queued through execute rather than run inline.
        execute(new ReloadTask(this));
    }

    /**
     * Gets the selected block.
     *
     * @return {@link Block} instance
     */
    public final Block getSelectedItem() {
        return this.selectionHelper.onDone();
    }

    /**
     * Called before this item is refreshed or repainted.
     */
    protected abstract void onReset2();

    /**
     * Gets the distance between two points.
     *
     * @param x  Source x coordinate
     * @param y  Source y coordinate
     * @param x2 Target x coordinate
     * @param y2 Target y coordinate
     * @return Distance as <code>double</code>
     */
    protected final double distance(final double x, final double y, final double x2, final double y2) {
        // Euclidean distance. Example: (0,0) to (3,4) gives 5.
        final double dx = x - x2;
        final double dy = y - y2;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Gets the distance from a point to a line
     *
     * @param x   Source x coordinate
     * @param y   Source y coordinate
     * @param x1  Start x coordinate
     * @param y1  Start y coordinate
     * @param mx2 Terminal x coordinate
     * @param my2 Terminal y coordinate
     * @return Distance
     */
    protected final double distanceToLine(final double x, final double y,
            final double x1, final double y1, final double mx2, final double my2) {
        final double dx = x - x1;
        final double dy = y - y1;

        // When x is within 0.1 of x1, the horizontal gap to mx2 is returned; this also keeps the
        // slope below from dividing by a near-zero dx.
        if (Math.abs(dx) < 0.1) {
            return Math.abs(x - mx2);
        }

        // When y is within 0.1 of y1, the vertical gap to my2 is returned.
        if (Math.abs(dy) < 0.1) {
            return Math.abs(y - my2);
        }

        final double m = -dy / dx;
        final double n = 1.0;

        // Distance to the line through (mx2, my2) with normal (m, 1). Example: point (2,0), start
        // (0,2), terminal (0,0) gives m = 1 and |2| / sqrt(2) ≈ 1.414.
        final double distance = Math.abs((m * x + n * y - m * mx2 - n * my2) / Math.sqrt(m * m + n * n));
        return distance;
    }

    /**
     * Draws a block name.
     *
     * @param art    {@link ToolContext}
     * @param mx     Corner origin x coordinate
     * @param my     Corner origin y coordinate
     * @param extent Extent
     */
    public final void drawLabel(final ToolContext art, final double mx, final double my, final double extent) {
        this.blockController.drawLabel(art, mx, my, extent);
    }

    /**
     * Draws a train.
     *
     * @param art    {@link ToolContext}
     * @param info   {@link Block}
     * @param door1a Corner origin x coordinate
     * @param door1b Corner origin y coordinate
     * @param door2  Corner origin x coordinate
     */
    public final void drawItem(final ToolContext art, final Block info,
            final double door1a, final double door1b, final double door2) {
        this.selectionHelper.drawItem(art, info, door1a, door1b, door2);
    }

    /**
     * Clears the occupancy state.
     *
     * @param layout {@link RollingStock}
     */
    @Override
    public final void accept(final RollingStock layout) {
        // Clearing always sets an empty occupancy on the rolling stock.
        layout.setGroup(Occupancy.none());
    }

    @Override
    public void showPanel(final Block newValue) {
        // Each block is wrapped in a new BlockHolder, which is what getBlockHolder and
        // getSelectedItem read.
        super.setValue(new BlockHolder(newValue));
    }

    @Override
    public final boolean intersects(final Bounds bounds) {
        // The label and selection areas count too, so the item is drawn or hit when only they
        // overlap.
        return super.intersects(bounds)
                || this.selectionHelper.intersects(bounds)
                || this.blockController.intersects(bounds);
    }

    @Override
    public final boolean contains(final Point point) {
        return super.contains(point)
                || this.selectionHelper.contains(point)
                || this.blockController.contains(point);
    }

    @Override
    public boolean setValue(final ShapedItem newValue) {
        // The old selection is read before the value changes and handed to the helper only when
        // super reports a change.
        final Block oldValue = getSelectedItem();
        if (super.setValue(newValue)) {
            this.selectionHelper.setSelection(oldValue);
            return true;
        }
        return false;
    }

    /**
     * Updates the block occupancy.
     *
     * @param layout {@link RollingStock}
     */
    public final void assignBlock(final RollingStock layout) {
        this.blockController.setBlock(layout);
    }

    /**
     * Passes the input to the selection or the block label under the pointer.
     *
     * @param input {@link InputState}
     * @return <code>true</code> if the input was handled
     */
    protected final boolean dispatchInput(final InputState input) {
        final Point mouseCoordinates = input.getPrimaryLabel();
        // The selection area is checked before the block label; input inside it is consumed even
        // when no block is selected.
        if (this.selectionHelper.contains(mouseCoordinates)) {
            final Block item = getSelectedItem();
            if (null != item) {
                this.selectionHelper.handleAction(item, input);
            }
            return true;
        } else if (this.blockController.contains(mouseCoordinates)) {
            this.blockController.handleInput(input);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void close() {
        // The helpers are detached before the base close.
        this.selectionHelper.unlisten();
        this.blockController.detach();
        super.close();
    }

    @Override
    public final Depth getDepth() {
        return Depth.TABLE;
    }

    /**
     * Gets the inner block holder element.
     *
     * @return {@link BlockHolder} instance.
     */
    @Override
    public BlockHolder getLabel() {
        final ShapedItem item = getValue();
        // Null unless the value is a BlockHolder.
        return item instanceof BlockHolder ? ((BlockHolder) item) : null;
    }

    @Override
    protected final void onMoved() {
        // The repaint is queued through execute rather than run inline.
        execute(new RepaintTask(this));
    }
}
