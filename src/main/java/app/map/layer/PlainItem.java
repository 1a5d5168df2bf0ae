/*
 * Draws a block-linked track tile by passing itself to drawItem, with no state.
 */
package app.map.layer;

/**
 * Block-linked item without further settings.
 */
public final class PlainItem extends SelectableBase<ShapedItem> implements SelectorItem, SelectableView<ShapedItem> {

    @Override
    public void accept(final ToolContext h) {
        h.drawItem((SelectorItem) this);
    }

}
