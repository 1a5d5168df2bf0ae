/*
 * Runnable that, when run, sets the attachment flag to true for one segment on its registry.
 */
package accessory;

import app.railway.control.Segment;

class DeferredCallback
  implements Runnable
{
  final ItemRegistry owner;
  final Segment item;

  DeferredCallback(ItemRegistry owner, Segment item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public void run()
  {
    this.owner.setAttachmentFlag(this.item, true); // Block's name for this (Segment, boolean) request
  }
}
