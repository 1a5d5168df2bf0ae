/*
 * Adapts segment events to abstract page hooks that subclasses implement, posting each call to
 * MainThread. A removal reaches onPageHidden, an info change reaches onPageChanged and a property
 * change reaches onPagePropertyChanged. The reservation and the old value are not passed on.
 */
package app.listfragment.listener;

import app.ui.MainThread;
import app.railway.control.Attribute2;
import app.railway.control.BlockReservation;
import app.railway.control.InfoCategory;
import app.railway.control.PropertyKey2;
import app.railway.control.Segment;
import app.station.listeners.SegmentObserver;

/**
 * Posts segment events to MainThread. A reservation change calls onPageShown and a plain segment
 * change calls onPageHidden.
 */
public abstract class DeferredPageListener extends SegmentObserver
{
  protected abstract void onPageShown(Segment page);

  protected abstract void onPageHidden(Segment page);

  protected abstract void onPageChanged(Segment page, InfoCategory change);

  protected abstract void onPagePropertyChanged(Segment segment, PropertyKey2 property);

  @Override
  public void onReservationChanged(final Segment segment, final BlockReservation reservation)
  {
    MainThread.post(() -> onPageShown(segment));
  }

  @Override
  public void onSegmentRemoved(final Segment segment)
  {
    MainThread.post(() -> onPageHidden(segment));
  }

  @Override
  public void onInfoChanged(Segment segment, InfoCategory change)
  {
    MainThread.post(() -> onPageChanged(segment, change));
  }

  @Override
  public void onPropertyChanged(final Segment segment, final PropertyKey2 property, final Object oldValue)
  {
    MainThread.post(() -> onPagePropertyChanged(segment, property));
  }

  /**
   * source must be a Segment or the cast throws ClassCastException. The disposal is reported as a
   * removal and so ends in onPageHidden.
   */
  @Override
  public void notifyDisposed(Attribute2 source) {
    onSegmentRemoved((Segment) source);
  }

}
