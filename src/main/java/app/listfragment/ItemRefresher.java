/*
 * Redraws list rows for the trains in a block when the block is added, removed or its ACTIVE
 * attribute changes. It passes each train's segment to ListFragment.refreshSession, which posts
 * the redraw to MainThread.
 */
package app.listfragment;

import accessory.BlockManager;
import app.railway.control.Block;
import app.railway.control.ElementAttribute;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;
import app.station.listeners.BlockObserver;

class ItemRefresher extends BlockObserver
{
  final ListFragment fragment;

  ItemRefresher(ListFragment f) { fragment = f; }

  private void refreshItems(Block block)
  {
    TrainSequence sequence = block.getState();
    // The count is read once at loop start, and each index gives one TrainTarget whose segment is
    // refreshed.
    for (int i = 0, c = sequence.getCount(); i < c; i++)
    {
      fragment.refreshSession(sequence.getTrain(i).getTrain());
    }
  }

  @Override
  public void onBlockPropertyChanged(Block block, ElementAttribute attribute, Object oldState)
  {
    if (attribute == ElementAttribute.ACTIVE)
      refreshItems(block);
  }

  @Override
  public void blockAdded(BlockManager controller, Block block) {
    refreshItems(block);
  }

  @Override
  public void blockRemoved(BlockManager controller, Block block)
  {
    TrainSequence sequence = block.getState();
    for (int i = 0, c = sequence.getCount(); i < c; i++)
    {
      TrainTarget s = sequence.getTrain(i);
      fragment.refreshSession(s.getTrain());
    }
  }
}
