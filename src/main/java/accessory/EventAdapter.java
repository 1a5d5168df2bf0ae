package accessory;

import app.railway.control.Attribute2;
import app.railway.control.Block;
import app.station.listeners.BaseGroupListener;

/**
 * Forwards block events to a {@link Loc}.
 */
class EventAdapter extends BaseGroupListener {

  final Loc host;

  /**
   * Event adapter constructor.
   *
   * @param host
   *          Event handler
   */
  EventAdapter(Loc host) {
    this.host = host;
  }

  /**
   * {@inheritDoc}
   *
   * Treats the entity as a block.
   */
  @Override
  public void notifyDisposed(Attribute2 event) {
    // The cast throws ClassCastException if the entity is not a Block; routing through
    // blockChanged gives both events one path to the host.
    blockChanged((Block) event);
  }

  /**
   * Notifies host.
   */
  public void blockChanged(Block event) {
    this.host.updateFunction(event);
  }

}
