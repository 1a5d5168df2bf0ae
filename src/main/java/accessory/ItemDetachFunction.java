package accessory;

import app.railway.control.Block;
import app.railway.control.Combiner;
import app.railway.control.Segment;
import app.railway.control.TrackItemSet;

/**
 * Combiner that removes an item from a set.
 */
class ItemDetachFunction implements Combiner<Block, TrackItemSet> {

  final ItemRegistry host;
  final Segment item;

  ItemDetachFunction(final ItemRegistry host, final Segment item) {
    this.host = host;
    this.item = item;
  }

  /**
   * {@inheritDoc}
   *
   * Removes item from set.
   */
  @Override
  public TrackItemSet combine(final Block dummy, final TrackItemSet previous) {
    // The block argument is ignored; the result depends only on the previous set, with the fixed
    // item taken out.
    return previous.withoutKey(this.item);
  }

}
