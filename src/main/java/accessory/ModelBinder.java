package accessory;

import app.railway.control.Controller;
import app.railway.control.ListenerNotifier;
import app.station.listeners.ControlListener;
import app.util.ImmutableSet;

/**
 * Helper for notifying model registry listeners.
 *
 * @see ModelHost
 */
class ModelBinder extends ListenerNotifier<ControlListener> {

  final Controller host;

  /**
   * Listener notifier constructor.
   *
   * @param host
   *          Model registry
   * @param listeners
   *          Listener collection
   */
  ModelBinder(final Controller host, final ImmutableSet<ControlListener> listeners) {
    super(listeners);
    this.host = host;
  }

  /**
   * {@inheritDoc}
   *
   * Notifies listener.
   */
  @Override
  protected void notifyListener(final ControlListener listener) {
    // Every listener receives the host, not this notifier, so the argument it sees is the model
    // registry itself.
    listener.onAdded(this.host);
  }

}
