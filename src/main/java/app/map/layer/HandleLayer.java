package app.map.layer;

import app.railway.control.Signal;

/**
 * Board item that draws the frame of a signal widget.
 */
public final class HandleLayer extends AbstractSignalWidget<ShapedItem>
        implements SelectorItem, SelectableView<ShapedItem> {

    /**
     * Produces a new {@link HandleLayer} instance.
     *
     * @param item         Associated {@link Signal}
     */
    public HandleLayer(final Signal item) {
        super(item);
    }

    @Override
    public void accept(ToolContext art) {
        art.findBlock(this);
        // Only the frame is drawn, in every mode; no route or signal state is shown.
        drawFrame(art);
    }
}
