package app.map.layer;

/**
 * Block-linked item drawn with an outline and a condition marker.
 */
public final class ConditionalItem extends TargetLayer<ShapedItem> implements SelectorItem {

    /**
     * The outline is drawn first, so the condition marker is painted after it.
     */
    @Override
    public void accept(final ToolContext h) {
        h.drawOutline((SelectorItem) this);
        h.drawCondition();
    }

}
