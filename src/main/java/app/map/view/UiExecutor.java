/*
 * A delayed updater whose actions run by being posted to the main thread, where Android view work
 * must happen.
 */
package app.map.view;

import app.ui.MainThread;
import app.railway.control.LayoutController;
import app.map.layer.DelayedUpdater;
import app.map.layer.LayerGroup;

public final class UiExecutor extends DelayedUpdater {
  public UiExecutor(LayerGroup model, LayoutController controller) {
    super(model, controller);
  }

  @Override
  public void execute(Runnable action) {
    MainThread.post(action);
  }
}
