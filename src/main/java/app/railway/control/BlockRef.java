/*
 * Control item whose Configuration2 target can be read and replaced.
 */
package app.railway.control;

public interface BlockRef extends ControlItem {
		
	
	public Configuration2 getTarget2();
	
	public void		setTarget(Configuration2 target);
	

}
