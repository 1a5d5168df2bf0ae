/*
 * Track that relays attachment changes to its owning track listener. Adding sets block feedback,
 * adding at an index reserves a route, swapping changes the route, and setting a flag releases
 * route items. With no owner, each call does nothing.
 */
package accessory;

import app.railway.control.Segment;

public final class TrainEventRelay extends BaseTrack
{
  public TrainEventRelay(String id, String nm)
  {
    super(id, nm);
  }
  
  @Override
  public void addAttachment(Segment tr)
  {
    // The owner is read once into a local, so the null check and the call use the same value.
    TrackListener itx = this.owner;
    if (itx != null)
      itx.setBlockFeedback(this, tr);
  }
  
  @Override
  public void addAttachmentAt(Segment md, int tr)
  {
    TrackListener dr = this.owner;
    if (dr != null)
      dr.reserveRoute(this, md, tr);
  }
  
  
  @Override
  public void swapAttachments(Segment md, Segment tr)
  {
    TrackListener dr = this.owner;
    if (dr != null)
      dr.changeRoute(this, 
          md, tr);
  }
  
  
  @Override
  public void setAttachmentFlag(
      Segment treq, boolean newv)
  {
    TrackListener tk = this.owner;
    if (tk != null)
      tk.releaseRouteItems(this, treq);
  }
}
