package app.railway.control;

/**
 * Marker interface.
 */
public interface Tagged {
}
