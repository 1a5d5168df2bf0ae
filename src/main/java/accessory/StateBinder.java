package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.StateListener;
import app.util.SynchronizedList;

/**
 * Helper for notifying state tracker listeners.
 *
 * @see BaseController
 */
class StateBinder extends ListenerNotifier<StateListener> {

  final BaseController host;

  /**
   * State tracker notifier constructor.
   *
   * @param host
   *          Listenable
   * @param listeners
   *          Listener collection
   */
  StateBinder(final BaseController host, final SynchronizedList<StateListener> listeners) {
    super(listeners);
    this.host = host;
  }

  /**
   * {@inheritDoc}
   *
   * Notifies listener.
   */
  @Override
  protected void notifyListener(StateListener listener) {
    // Each listener is handed the host rather than this notifier, so the changed object it
    // receives is the bound state.
    listener.changed(this.host);
  }

}
