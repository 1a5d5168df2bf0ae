package app.map.layer;

/**
 * Block-linked item without further settings.
 */
public final class PlainItem extends SelectableBase<BlockIndicator> implements BlockControl, SelectableView<BlockIndicator> {

    /**
     * The cast selects the BlockControl overload of drawItem.
     */
    @Override
    public void accept(final ToolContext h) {
        h.drawItem((BlockControl) this);
    }

}
