package accessory;

import app.railway.control.Attribute2;
import app.railway.control.Block;
import app.station.listeners.EntityAdapter;

/**
 * Forwards block events to an {@link EventHandler}.
 *
 * @see EventHandler
 */
class EventAdapter extends EntityAdapter {

  final EventHandler host;

  /**
   * Event adapter constructor.
   *
   * @param host
   *          Event handler
   */
  EventAdapter(EventHandler host) {
    this.host = host;
  }

  /**
   * {@inheritDoc}
   *
   * Treats the entity as a block.
   */
  @Override
  public void entityChanged(Attribute2 event) {
    // The cast throws ClassCastException if the entity is not a Block; routing through
    // blockChanged gives both events one path to the host.
    blockChanged((Block) event);
  }

  /**
   * {@inheritDoc}
   *
   * Notifies host.
   */
  @Override
  public void blockChanged(Block event) {
    this.host.onBlockChanged(event);
  }

}
