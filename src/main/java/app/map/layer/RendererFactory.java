package app.map.layer;

/**
 * Produces {@link LayerRenderer} instances.
 */
public interface RendererFactory {

    /**
     * Creates a new {@link LayerRenderer} instance for a given {@link LayerGroup}.
     *
     * @param source Associated {@link LayerGroup}
     * @return {@link LayerRenderer} instance
     */
    LayerRenderer create(LayerGroup source);
}
