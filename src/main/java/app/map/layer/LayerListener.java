package app.map.layer;

/**
 * Listens for changes to a {@link LayerGroup}.
 */
public interface LayerListener {

    /**
     * Called when a {@link LayerGroup} has changed.
     *
     * @param source {@link LayerGroup} to listen to
     */
    void onLayerChanged(LayerGroup source);
}
