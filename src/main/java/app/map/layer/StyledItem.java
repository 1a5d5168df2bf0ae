package app.map.layer;

import app.railway.control.Target;

/**
 * Interface for an item using a signal style.
 */
public interface StyledItem extends TaskRunner {

    /**
     * Set the current signal.
     * @param sig the new signal
     */
    void setStyle(Target sig);

    /**
     * Get the style of this item.
     * @return the current style
     */
    LaneHolder getTextStyle();

}
