package app.map.layer;

/**
 * Block-linked item drawn with an outline and a condition marker.
 */
public final class ConditionalItem extends TargetLayer<BlockIndicator> implements BlockControl {

    /**
     * The outline is drawn first, so the condition marker is painted after it.
     */
    @Override
    public void accept(final ToolContext h) {
        h.drawOutline((BlockControl) this);
        h.drawCondition();
    }

}
