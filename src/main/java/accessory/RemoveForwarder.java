/*
 * Relays segment removals reported through the change-collector callback to the registry's
 * removeSegment, while additions do nothing.
 */
package accessory;

import app.railway.control.Segment;

/**
 * Forwards segment removals to the registry.
 */
class RemoveForwarder implements ListenerSet.ChangeCollector<Segment> {

  /**
   * Registry that receives each removal, fixed at construction.
   */
  final ItemRegistry host;

  RemoveForwarder(ItemRegistry host) {
    this.host = host;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void add(Segment track) {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void remove(Segment track) {
    this.host.removeSegment(track);
  }

}
