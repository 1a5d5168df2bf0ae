/*
 * Draws a platform item after validating it, at platform depth in the layer order.
 */
package app.map.layer;

/**
 * Board item for a platform.
 */
public final class PlatformLayer extends BaseWidget {

    @Override
    public void accept(ToolContext art) {
        validate();
        art.addPlatform(this);
    }

    @Override
    public Depth getDepth() {
        return Depth.PLATFORM;
    }
}
