package accessory;

import app.railway.control.RouteHandler;
import app.railway.control.Target;

/**
 * Dispatches actions to a route handler.
 */
public final class ActionDispatcher extends ListenerSet<Target, RouteHandler> {

  /**
   * Action dispatcher constructor.
   *
   * @param host
   *          Host
   */
  public ActionDispatcher(RouteHandler host) {
    super(host);
  }

  /**
   * {@inheritDoc}
   *
   * Sends action to dispatcher.
   */
  @Override
  public void onAdded(Target action, RouteHandler dispatcher) {
    // Each signal is attached when added and detached by onRemoved with the same handler, so the
    // two calls stay paired.
    action.addListener(dispatcher);
  }

  /**
   * {@inheritDoc}
   *
   * Revokes action from dispatcher.
   */
  @Override
  public void onRemoved(Target action, RouteHandler dispatcher) {
    action.removeListener(dispatcher);
  }

}
