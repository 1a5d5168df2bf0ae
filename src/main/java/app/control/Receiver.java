package app.control;

/**
 * Data receiver.
 */
public interface Receiver<T extends Frame> {
	
}
