package extended.slx;

import app.control.accessory.SerialController;

/**
 * This class represents the base panel for Extended Selectrix.
 * 
 */
public abstract class ExtendedSlxBase extends SerialController {

    /**
     * The settings.
     */
    private final ExtendedSlxConfig settings;

    /**
     * Creates a panel.
     */
    protected ExtendedSlxBase() {
        settings = new ExtendedSlxConfig(this);
    }

    @Override
    public final ExtendedSlxConfig getResponseHandler() {
        // Always the same instance, created once per panel in the constructor.
        return settings;
    }
}
