package app.map.layer;

/**
 * Control marker for panel listeners.
 */
public interface PanelListener
		extends ControlMarker {
	
}
