package accessory;

import app.railway.control.Segment;

/**
 * Track that forwards attachment changes to its listener, if one is set.
 */
public final class TrainEventRelay extends BaseTrack
{
  public TrainEventRelay(String id, String nm)
  {
    super(id, nm);
  }
  
  @Override
  public void addAttachment(Segment tr)
  {
    // The field is read once into a local, so the null check and the call use the same reference.
    TrackListener itx = this.listener;
    if (itx != null)
      itx.attachmentAdded(this, tr);
  }
  
  @Override
  public void addAttachmentAt(Segment md, int tr)
  {
    TrackListener dr = this.listener;
    if (dr != null)
      dr.attachmentAddedAt(this, md, tr);
  }
  
  
  @Override
  public void swapAttachments(Segment md, Segment tr)
  {
    TrackListener dr = this.listener;
    if (dr != null)
      dr.attachmentsSwapped(this, 
          md, tr);
  }
  
  
  @Override
  public void setAttachmentFlag(
      Segment treq, boolean newv)
  {
    // Only the segment is reported to the listener.
    TrackListener tk = this.listener;
    if (tk != null)
      tk.attachmentFlagChanged(this, treq);
  }
}
