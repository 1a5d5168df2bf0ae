package accessory;

import app.railway.control.Block;
import app.railway.control.GroupSide;
import app.railway.control.TrackFlag;
import app.station.listeners.LayoutListener;

import java.util.List;

/**
 * Manager of item registries. Its listener is registered while
 * the manager is open.
 */
public final class ItemManager
extends BlockManager
{
  private final LayoutListener listener;
  
  /**
   * Creates the manager and registers its listener.
   */
  public ItemManager(TaskHost application)
  {
    super(application);
    // Registered in the constructor and removed in close after super.close, so it lives exactly
    // while the manager is open.
    listener = new RefreshAdapter(this);
    getRoutes().apply(listener);
  }

  /**
   * Create a new item object.
   * @return itemRegistry object created.
   */
  @Override
  public Block create(String id, String name)
  {
    return new ItemRegistry(id, name);
  }

  @Override
  public void close()
  {
    super.close();
    getRoutes().applyUpdate(listener);
  }

  /**
   * Detaches an item registry being removed.
   * @param item item to remove
   */
  @Override
  protected final void release(Block item)
  {
    // Other block types are released without any action.
    if (item instanceof ItemRegistry) {
      ((ItemRegistry) item).detach();
    }
  }

  /**
   * Prepares all items first and applies them afterwards.
   */
  @Override
  @SuppressWarnings("unchecked")
  protected final void onBlocksChanged()
  {
    // Two passes, so every item is prepared before any item applies. The casts assume all objects
    // are ItemRegistry instances.
    List items = getAll();
    for (ItemRegistry item : (List<ItemRegistry>) items) {
      item.prepare();
    }
    for (ItemRegistry item : (List<ItemRegistry>) items) {
      item.apply();
    }
  }

  /**
   * Resets the signals of all items with automatic signals on both sides.
   */
  final void reset()
  {
    List<Block> items = getAll();
    for (Block item : items) {
      if (item.getOptions().hasElement(TrackFlag.AUTO_SIGNALS)) {
        // Assumes every block with AUTO_SIGNALS is an ItemRegistry, or the cast throws.
        ItemRegistry manager = (ItemRegistry) item;
        manager.resetSignals(GroupSide.BOTH);
      }
    }
  }

}
