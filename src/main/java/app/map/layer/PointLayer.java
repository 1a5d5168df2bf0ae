package app.map.layer;

import app.railway.control.Block;
import app.railway.control.RouteController;
import app.railway.control.TrainTarget;
import app.flow.path.RouteState;

/**
 * Board item that shows and controls the route state of the train target
 * in its block.
 */
public final class PointLayer extends SelectableBase<ShapedItem>
        implements SelectorItem, InputHandler, SelectableView<ShapedItem> {

    /**
     * Gets the RouteController of the train target in the given Block.
     *
     * @param block Block
     * @return RouteController, or <code>null</code> if there is none
     */
    private static RouteController resolveSettings(final Block block) {
        // A null block has no train target, so the caller gets null and draws nothing.
        if (null == block) {
            return null;
        }
        final TrainTarget t = block.getState().getActiveTrain();
        // The train of a train target is taken to be a RouteController; the cast throws
        // ClassCastException for any other train type.
        return null == t ? null : (RouteController) t.getTrain();
    }

    /**
     * Gets the Block linked to this point item.
     *
     * @return Block
     */
    public Block getDelegate() {
        final ShapedItem g = getValue();
        // Only a BlockHolder value links a block; any other value, including null, gives null.
        return g instanceof BlockHolder ? ((BlockHolder) g).getBlock() : null;
    }

    @Override
    public void accept(ToolContext context) {
        final Block block = context.findBlock(this);

        // Outside control mode the route state is drawn as NONE rather than left from an earlier
        // paint.
        if (context.getMode().isControl()) {
            final RouteController controller = resolveSettings(block);
            if (null != controller) {
                context.setRouteState(controller.getBlock());
                context.showMessage(controller.getRoute());
            }
        } else {
            context.setRouteState(RouteState.NONE);
        }
    }

    @Override
    public boolean handleInput(InputState input) {
        // Non-primary input is left to other handlers; primary input is always consumed, even with
        // no controller.
        if (!input.isPrimary()) {
            return false;
        }

        final RouteController controller = resolveSettings(getDelegate());
        if (null != controller) {
            final RouteState route = controller.getBlock();
            final int count = input.getCount();
            // With a route set, other click counts are ignored; a single click on a finishing
            // route starts it instead of resetting.
            if (route.hasRoute()) {
                // double click starts; single click resets unless the route is finishing
                switch (count) {
                case 2:
                    controller.start();
                    break;

                case 1:
                    if (route.isFinishing()) {
                        controller.start();
                    } else {
                        controller.reset();
                    }
                    break;
                }
            } else if (count == 1) {
                // Without a route, a single click activates, and a repeated single click
                // deactivates.
                controller.setActive(!input.isRepeat());
            }
        }
        return true;
    }
}
