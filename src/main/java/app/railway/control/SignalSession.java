/*
 * Session with open and close calls and a check for accepting a speed source.
 */
package app.railway.control;

public interface SignalSession
{
	boolean accept( SpeedSource source );

	void open();

	void close();
}
