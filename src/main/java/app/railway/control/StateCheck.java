/*
 * Contract of two checks: whether something is empty and whether it is active.
 */
package app.railway.control;

public interface StateCheck {
	
	

	public boolean	isEmpty();
	
	public boolean isActive();
	

}
