/*
 * Startable unit with stop and its owning segment.
 */
package app.railway.control;

public interface Startable
{
	boolean start();

	public void stop();

	public Segment getSegment();
}
