package app.control;

/**
 * Marker interface.
 */
public interface Tagged {
    
}
