package app.map.layer;

/**
 * Represents a control widget with specific user interaction.
 */
public interface ControlMarker extends InputHandler
{
}
