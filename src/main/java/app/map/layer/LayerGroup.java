package app.map.layer;

import app.drawing.Bounds;
import app.drawing.Graphics;
import app.drawing.Point;
import app.map.item.Board;
import app.railway.control.KeyMappingSet;
import app.util.SynchronizedList;
import java.util.Iterator;

/**
 * Arranges {@link Item} elements into a layer arrangement.
 */
public final class LayerGroup implements Iterable<Item> {

    private final SynchronizedList<LayerListener> listeners;
    private final LayerRenderer renderer;
    private final ItemList layers;
    private final KeyMappingSet bounds;
    private int width;
    private int height;
    private String name;

    /**
     * Produces a new {@link LayerGroup} instance.
     *
     * @param board   {@link Board} model
     * @param factory {@link RendererFactory}
     */
    public LayerGroup(final Board board, final RendererFactory factory) {
        this.listeners = SynchronizedList.empty();
        this.name = board.getTitle();
        this.width = board.getWidth();
        this.height = board.getHeight();
        // The renderer is created before the layers because LayerBuilder builds them with it.
        this.renderer = factory.create(this);
        this.layers = LayerBuilder.build(this.renderer, board.getItems());
        this.bounds = new KeyMappingSet(board.getElements());
    }

    /**
     * Locates the {@link InputHandler} at the provided coordinates.
     *
     * @param point {@link Point}
     * @return {@link InputHandler}
     */
    public InputHandler getLayer(final Point point) {
        return this.layers.findControl(point);
    }

    /**
     * Releases all layers.
     */
    public void dispose() {
        // Layers are closed before the renderer they were built with.
        this.layers.closeAll();
        this.renderer.close();
    }

    /**
     * Draws the widget states in a snapshot.
     *
     * @param art Artist
     */
    public void draw(final ToolContext art) {
        final int scale = art.getCellSize();
        final int iWidth = getWidth() * scale;
        final int iHeight = getHeight() * scale;
        final Bounds clip = art.getBounds();
        final Graphics g = art.getGraphics();
        if (art.isGridVisible()) {
            final double step = scale;
            // Rounds the clip edge up to the next cell boundary. Example: cell size 16, clip x 20
            // gives floor(35 / 16) * 16 = 32; clip x 32 stays 32.
            final double minX = Math.floor((clip.getX() + step - 1) / step) * step;
            final double minY = Math.floor((clip.getY() + step - 1) / step) * step;
            // Lines stop at the board edge or the clip edge, whichever is smaller.
            final double maxX = Math.min(clip.getMaxX(), iWidth);
            final double maxY = Math.min(clip.getMaxY(), iHeight);
            art.begin();
            double v = minX;
            // The bound is inclusive, so a line lying exactly on the far edge is drawn.
            while (v <= maxX) {
                g.drawLine(v, clip.getMinY(), v, maxY);
                v += step;
            }
            v = minY;
            while (v <= maxY) {
                g.drawLine(clip.getMinX(), v, maxX, v);
                v += step;
            }
        }
        // Only items that intersect the clip are drawn, each between save and restore on the
        // graphics.
        for (final Item widget : this.layers) {
            if (widget.intersects(clip)) {
                g.save();
                widget.accept(art);
                g.restore();
            }
        }
    }

    /**
     * Adds a new listener.
     *
     * @param listener {@link LayerListener} to add
     */
    public final void addListener(final LayerListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Gets the board height.
     *
     * @return Height
     */
    public int getHeight() {
        return this.height;
    }

    /**
     * Removes a listener.
     *
     * @param listener {@link LayerListener} to remove
     */
    public final void removeListener(final LayerListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Gets the key mapping set of the board.
     *
     * @return {@link KeyMappingSet}
     */
    public KeyMappingSet getBounds() {
        return this.bounds;
    }

    /**
     * Gets the board width.
     *
     * @return Width
     */
    public int getWidth() {
        return this.width;
    }

    /**
     * Notifies all listeners.
     */
    public final void notifyListeners() {
        for (final LayerListener listener : this.listeners) {
            // Listeners are called only through this method; changing fields does not notify them.
            listener.onLayerChanged(this);
        }
    }

    @Override
    public Iterator<Item> iterator() {
        // Iteration goes straight over the layer list.
        return this.layers.iterator();
    }
}
