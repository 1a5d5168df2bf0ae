/*
 * Switchable segment with settable length, offsets and image target, and getters for view, side,
 * shape, start image and end offsets.
 */
package app.railway.control;


public interface Segment2 extends Switchable {
	
	
	public void	setLength(float length);
	
	public void	setPosition(FeedbackOffsets offsets);
	
	public void	setTarget(ImageFile target);
	
	public VehicleType getView ();

	
	public Scheduler getSide();

	public float getLength ();

	public Scale getShape ();

	public ImageFile getStart ();

	public FeedbackOffsets getEndPosition ();

}
