/*
 * State broadcaster whose dispatch hands each message to its info server's broadcast method.
 */
package accessory;

import app.adapter.ItemWriter;
import app.adapter.Message;

class InfoServerBroadcaster extends StateBroadcaster
{
  final InfoServer owner;

  InfoServerBroadcaster(InfoServer owner, BaseController controller, ItemWriter writer)
  {
    super(controller, writer);
    this.owner = owner;
  }

  @Override
  protected void dispatch(Message message)
  {
    this.owner.broadcast(message);
  }
}
