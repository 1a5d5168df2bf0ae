package app.map.layer;

import app.railway.control.Edge;
import app.railway.control.NamedItem;

/**
 * A selectable, representational board {@link Item}.
 *
 * @param <G> Selectable type
 */
public abstract class TargetLayer<G extends Shaped>
        extends SelectableBase<G>
        implements InputHandler, GenericView<G> {

    /**
     * Produces a new {@link TargetLayer} instance.
     */
    protected TargetLayer() {
    }

    @Override
    public final boolean handleInput(final InputState input) {
        // Non-primary input is left to other handlers; primary input is consumed even when nothing
        // is applied.
        if (!input.isPrimary()) {
            return false;
        }
        final G attribute = getValue();
        if (null != attribute) {
            final NamedItem element = attribute.getShape();
            // Only an Edge shape receives the input; other shapes ignore it.
            if (element instanceof Edge) {
                input.wantsMenu((Edge) element);
            }
        }
        return true;
    }
}
