/*
 * Lets a caller attach a Signal3 as an item's state; SignalRoadItem and SignalTrackItem implement
 * it.
 */
package app.map.item;

import app.railway.control.Signal3;

public interface StatefulItem {
  void setState(final Signal3 state);
}
