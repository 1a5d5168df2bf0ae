package app.listfragment.listener;

import c.a.a.c.UiThread;
import app.railway.control.Direction;
import app.railway.control.Locomotive;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveProperty;
import app.station.listeners.BaseSensorListener;

/**
 * Posts sensor events to UiThread. Hooks follow their own names: speed goes to onItemHidden,
 * direction to onItemShown, a locomotive change to onItemSelected and a vehicle change to
 * onItemFocused.
 */
public abstract class DeferredItemListener extends BaseSensorListener
{
  protected abstract void onItemFocused(Locomotive2 item);
  protected abstract void onItemSelected(Locomotive2 item);
  protected abstract void onItemHidden(Locomotive2 item);
  protected abstract void onItemShown(Locomotive2 item);
  protected abstract void onItemDeleted(Locomotive2 item);
  protected abstract void onItemValueChanged(Locomotive2 item, int op);
  protected abstract void onItemPropertyChanged(Locomotive2 item, LocomotiveProperty number);

  @Override
  public void onSpeedChanged(final Locomotive2 item, final float durationBefore)
  {
    // The earlier speed value is not forwarded.
    UiThread.post(() -> onItemHidden(item));
  }

  @Override
  public void onDirectionChanged(final Locomotive2 item, final Direction direction)
  {
    UiThread.post(() -> onItemShown(item));
  }

  @Override
  public void onLocomotivePropertyChanged(final Locomotive2 item, final LocomotiveProperty property, final Object oldValue)
  {
    // The old value is dropped; only the property reaches the hook.
    UiThread.post(() -> onItemPropertyChanged(item, property));
  }

  @Override
  public void onVehicleChanged(final Locomotive vehicle, final int force) {
    // The vehicle must be a Locomotive2 or the cast throws ClassCastException.
    dispatchItemAt((Locomotive2) vehicle, force);
  }

  @Override
  public void onLocomotiveChanged(final Locomotive2 item)
  {
    UiThread.post(() -> onItemSelected(item));
  }

  public void dispatchItemAt(Locomotive2 item, int op)
  {
    UiThread.post(() -> onItemFocused(item));
  }

  @Override
  public void onLocomotiveValueChanged(final Locomotive2 item, final int force)
  {
    UiThread.post(() -> onItemValueChanged(item, force));
  }

  @Override
  public void onLocomotiveRemoved(final Locomotive2 item)
  {
    UiThread.post(() -> onItemDeleted(item));
  }
}
