/*
 * Naming contract for an element: name, description, comment and id, each readable and writable,
 * plus the owning TrackObjectType.
 */
package app.railway.control;

public interface NamedItem {
	
	public String getDescription();
	
	public ElementId getId();
	
	public void		setId(ElementId id2);

	
	public void	setName(String newName);
	
	public void setDescription(String descr);
	
	public String getComment();

	public String getName();

	public void setComment(String comment);

	public TrackObjectType getOwner();
	
}
