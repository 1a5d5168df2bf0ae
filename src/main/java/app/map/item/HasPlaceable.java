package app.map.item;

/**
 * Marks elements that hold a placeable.
 */
public interface HasPlaceable extends ElementHolder {
    /**
     * Returns the held placeable. FeedbackItem returns the one it was constructed with.
     */
    Placeable getElement();
}
