/*
 * Indexed read access to ChildNode elements, with size giving the count.
 */
package app.railway.control;

public interface ChildList extends Bounded {
	
	
	public int size ();
	
	
	public ChildNode get (int index);

}
