/*
 * Single-method contract for objects that can be cancelled.
 */
package app.railway.control;

public interface Cancellable
{
	void cancel();
}
