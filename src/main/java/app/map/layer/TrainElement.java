/*
 * Map tile for a train whose selection is stored by SelectableBase as a BlockHolder. Drawing, hit
 * tests, input and teardown go to an ItemGroup helper, and the helper's onDone supplies the
 * delegate block. Setting a selection through setValue also updates the helper.
 */
package app.map.layer;

import app.drawing.Bounds;
import app.drawing.Point;
import app.map.item.Direction;
import app.railway.control.Block;
import app.text.TextDirection;
import app.util.Messages;

public final class TrainElement extends SelectableBase<ShapedItem> implements SelectorItem, TrainLike, SelectableView<ShapedItem> {

    private static final String TRAIN_NAME = Messages.translate("train");
    private static final String WAIT_STATE_NAME = Messages.translate("group.state.wait");

    private final ItemGroup helper;
    
    public TrainElement(TextDirection textDirection) {
        helper = new ItemGroup(this, textDirection);
    }

    public final Block getDelegate() {
        return helper.onDone();
    }

    @Override
    public void accept(ToolContext context) {
        // The block to draw comes from the context, not from the helper's delegate.
        Block block = context.getBlock((SelectorItem) this);
        Direction direction = getBuilder();
        if (context.getMode().isEdit()) {
            context.setDirection(direction);
        }
        helper.drawItem(context, block, direction.getAngle(), getWidth(), getHeight());
    }

    @Override
    public void showPanel(Block block) {
        // Calls the base setValue directly, so the helper is not told of this selection. Each call
        // wraps the block in a new holder, so the stored value always changes.
        super.setValue(new BlockHolder(block));
    }

    @Override
    public final boolean intersects(Bounds r) {
        return super.intersects(r) || helper.intersects(r);
    }

    @Override
    public final boolean contains(Point p) {
        return super.contains(p) || helper.contains(p);
    }

    @Override
    public boolean setValue(ShapedItem selectedValue) {
        // The helper gets its own delegate as read before the value changes.
        Block block = getDelegate();
        if (super.setValue(selectedValue)) {
            helper.setSelection(block);
            return true;
        }
        return false;
    }

    @Override
    public boolean handleInput(InputState inputState) {
        // Non-select events return false so other items can handle them; select events are taken
        // even when there is no delegate.
        if (! inputState.isSelectEvent()) {
            return false;
        }
        Block block = getDelegate();
        if (block != null) {
            helper.handleAction(block, inputState);
        }
        return true;
    }

    @Override
    public void close() {
        // The helper stops listening before the base class closes.
        helper.unlisten();
        super.close();
    }

    @Override
    public Depth getDepth() {
        return Depth.WIDE_INFO;
    }

    @Override
    public BlockHolder getLabel() {
        ShapedItem cur = getValue();
        // Null when nothing is selected or the value is not a BlockHolder.
        return cur instanceof BlockHolder ? (BlockHolder) cur : null;
    }
}
