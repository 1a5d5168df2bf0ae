package app.control;

import java.io.IOException;

/**
 * Receives notifications of I/O errors.
 *
 */
public interface ErrorListener {
	/**
	 * Method called when an exception occurs.
	 * 
	 * @param e
	 *            the exception
	 */
	void onError(IOException e);
}
