/*
 * Turns segment events into ListFragment updates. A train added or removed, or a route change,
 * redraws that segment's consist rows through refreshSession. A COMPOSITION property change
 * rebuilds the whole list on MainThread.
 */
package app.listfragment;

import app.ui.MainThread;
import app.railway.control.BlockReservation;
import app.railway.control.ElementBuilder;
import app.railway.control.PropertyKey2;
import app.railway.control.Segment;
import app.station.listeners.SegmentListenerBase;

class SessionRefresher extends SegmentListenerBase
{
  final ListFragment fragment;

  SessionRefresher(ListFragment f) { fragment = f; }

  final void refreshAdapter()
  {
    final ListFragment f = fragment;
    // Rebuilds the adapter through MainThread.post, so the rebuild runs there and not in the
    // caller's thread.
    MainThread.post(() -> f.updateAdapter());
  }

  @Override
  public void onBlocksChanged(ElementBuilder controller, Segment segment, BlockReservation reservation, boolean virtual)
  {
    // Virtual block changes always redraw. Otherwise the redraw runs only when the segment's
    // reservation control is a different object from the reported reservation's, compared by
    // reference, so a change reporting the same control is skipped.
    if (virtual || segment.getReservation().getControl() != reservation.getControl())
      fragment.refreshSession(segment);
  }

  @Override
  public void propertyChanged(ElementBuilder controller, Segment segment, PropertyKey2 property, Object oldValue) {
    if (property == PropertyKey2.COMPOSITION)
      refreshAdapter();
  }

  @Override
  public void onTrainAdded(ElementBuilder controller, Segment segment) {
    fragment.refreshSession(segment);
  }

  @Override
  public void onTrainRemoved(ElementBuilder controller, Segment segment) {
    fragment.refreshSession(segment);
  }

  @Override
  public void onRouteStateChanged(ElementBuilder controller, Segment segment) {
    fragment.refreshSession(segment);
  }
}
