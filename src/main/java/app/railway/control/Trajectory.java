/*
 * State holder for a movement: path location, start and end values, duration, speed, offset and
 * motion sound type.
 */
package app.railway.control;

import app.io.Location;

public interface Trajectory extends StateHolder {
	
	
	
	public SoundType getMotion ();
	
	public void setPath (Location l);
	
	
	public void setStart (float c);
	
	public void setEnd (float c);
	
	
	public int getDuration ();
	
	public Location getPath ();
	
	
	public void setDuration (int m);		
	
	public float getSpeed ();

	float getOffset ();
	

}
