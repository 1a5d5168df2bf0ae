/*
 * Adapts block events to abstract hooks that subclasses implement, posting each call to
 * MainThread. The previous sequence, item set, booster status and previous value are dropped, and
 * a track change reaches onUpdate.
 */
package app.listfragment.listener;

import app.ui.MainThread;
import app.railway.control.Attribute2;
import app.railway.control.Block;
import app.railway.control.BoosterStatus;
import app.railway.control.ElementAttribute;
import app.railway.control.TrackItemSet;
import app.railway.control.TrainSequence;
import app.station.listeners.BaseGroupListener;

/**
 * Posts every block event to MainThread; the hooks run there. The sequence change goes to onBind,
 * track items to onRemove, booster status to onMount and a property change to onStateChanged.
 */
public abstract class DeferredListener extends BaseGroupListener
{
  protected abstract void onBind(final Block block);
  protected abstract void onRemove(final Block block);
  protected abstract void onUpdate(final Block block);
  protected abstract void onMount(final Block block);

  protected abstract void onStateChanged(Block block, ElementAttribute property);

  /**
   * source must be a Block or the cast throws ClassCastException. A disposal then takes the
   * track-change path and ends in onUpdate on MainThread.
   */
  public void notifyDisposed(Attribute2 source) {
    onTrackChanged((Block) source);
  }

  @Override
  public void onTrackChanged(final Block block)
  {
    MainThread.post(() -> onUpdate(block));
  }

  @Override
  public void onTrainChanged(final Block block, TrainSequence previousSequence)
  {
    MainThread.post(() -> onBind(block));
  }

  @Override
  public void onItemsChanged(Block block, TrackItemSet relatedItems)
  {
    MainThread.post(() -> onRemove(block));
  }

  @Override
  public void onBoosterChanged(Block block, BoosterStatus status)
  {
    MainThread.post(() -> onMount(block));
  }

  @Override
  public void onAttributeChanged(Block block, ElementAttribute property, Object previousValue)
  {
    MainThread.post(() -> onStateChanged(block, property));
  }
}
