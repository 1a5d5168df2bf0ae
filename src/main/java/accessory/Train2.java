/*
 * Train type that keeps a signal listener adapter on the blocks in its controller filter. When
 * PERMISSIONS changes, the adapter is pointed at the current filter. When a watched block is
 * disposed, BlockCarHandler has updateBlock remove it from the filter.
 */
package accessory;

import app.railway.control.Attribute;
import app.railway.control.Block;
import app.railway.control.ItemFilter;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Train2 extends AbstractTrainType
{
  private static Logger logger46 = Logger
        .getLogger(Train2
        .class.getName());

  private final SignalListenerAdapter
    blocks =  new SignalListenerAdapter
        (new BlockCarHandler(this));
  
  
  public Train2(String id, String nm, boolean defined)
  {
    super(id, nm, defined);
  }
  
  
  private void onBlocksChanged(ItemFilter oldval, ItemFilter newval)
  {
    // update reports whether the watched set changed, and only then is a FINER log line written.
    boolean b = blocks.update(newval, null);
    if (b)
    {
      if (logger46.isLoggable(Level.FINER))
          logger46.finer(
            "Blocks changed for train "
            + this.getName());
    }
  }
  
  
  @Override
  protected void firePropertyChanged(Attribute key, Object v)
  {
    if (key == Attribute.PERMISSIONS)
    {
      ItemFilter bmx = (ItemFilter)v;
      // The adapter gets the current controller filter before the base class passes the change on.
      onBlocksChanged(bmx, getController());
    }
    super.firePropertyChanged(key, v);
  }
  
  
  void updateBlock(Block b0)
  {
    // The filter is replaced with a copy without the block, not edited in place.
    ItemFilter bc2 = getController().without(b0);
    this.setController(bc2);
  }
  
  
  @Override
  public void dispose()
  {
    // Listeners are dropped before the base disposal, so block events stop reaching this train
    // first.
    blocks.clearListeners();
    super.dispose();
  }
}
