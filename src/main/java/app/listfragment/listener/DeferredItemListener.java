/*
 * Adapts sensor events to abstract hooks that subclasses implement, posting each hook call to
 * MainThread so it runs there rather than on the thread that raised the event. Only the locomotive
 * is passed on, plus the op for value changes and the property for property changes. Speed,
 * direction, old values and flag values are dropped.
 */
package app.listfragment.listener;

import app.ui.MainThread;
import app.railway.control.Direction;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveProperty;
import app.station.listeners.BaseSensorListener;

/**
 * Posts sensor events to MainThread. Hooks follow their own names: speed goes to onItemHidden,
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
    MainThread.post(() -> onItemHidden(item));
  }

  @Override
  public void onDirectionChanged(final Locomotive2 item, final Direction direction)
  {
    MainThread.post(() -> onItemShown(item));
  }

  @Override
  public void onPropertyChanged(final Locomotive2 item, final LocomotiveProperty property, final Object oldValue)
  {
    MainThread.post(() -> onItemPropertyChanged(item, property));
  }

  /**
   * Flag changes go through the public dispatchItemAt, so overriding it changes this path too.
   */
  @Override
  public void onFlagChanged(final Locomotive2 vehicle, final int force) {
    dispatchItemAt(vehicle, force);
  }

  /**
   * A removal reaches onItemSelected, and onUpdated reaches onItemDeleted.
   */
  @Override
  public void onRemoved(final Locomotive2 item)
  {
    MainThread.post(() -> onItemSelected(item));
  }

  public void dispatchItemAt(Locomotive2 item, int op)
  {
    MainThread.post(() -> onItemFocused(item));
  }

  @Override
  public void onValueChanged(final Locomotive2 item, final int force)
  {
    MainThread.post(() -> onItemValueChanged(item, force));
  }

  @Override
  public void onUpdated(final Locomotive2 item)
  {
    MainThread.post(() -> onItemDeleted(item));
  }
}
