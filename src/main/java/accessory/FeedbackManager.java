/*
 * Keeps a paged list of feedback modules, 16 per page, and attaches rolling stock to the module
 * covering its assigned address. Lookups that may add pages run inside synchronized(this),
 * recording getCount() first and taking from that index afterwards. The taken items go to
 * removeItems outside the lock, together with a flag. Rolling stock with no assignment is skipped
 * by each method that reads it. On bulk dispose, a SetFeedbackModule task may be queued on the
 * slot's interface for each module.
 */
package accessory;

import app.railway.control.Address;
import app.railway.control.ChildList;
import app.railway.control.ChildNode;
import app.railway.control.RollingStock;
import app.railway.control.SpeedSource;
import app.railway.control.TimedValue;
import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.vehicle.action.SetFeedbackModule;
import app.station.listeners.SwitchListener;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public final class FeedbackManager extends AbstractPagedList<FeedbackModule, SwitchListener>
{
  private static Logger logger = Logger.getLogger(FeedbackManager.class.getName());

  private final BlockManagerListener owner;

  public FeedbackManager(BlockManagerListener owner, InterfaceSlot target)
  {
    super(target);
    this.owner = owner;
  }

  @Override
  protected FeedbackModule createItem(int minAddr, int maxAddr)
  {
    return new FeedbackModule(this.owner, minAddr, maxAddr, 16);
  }

  /**
   * Applies mask and value through updateMask, returning null when no module is found or
   * updateMask rejects the change. The removeItems flag is true only when more than one item was
   * taken: two taken items give true, one gives false.
   */
  FeedbackModule findFeedback(int address, int mask, int value)
  {
    FeedbackModule result;
    List<FeedbackModule> triggerCallbacks;
    synchronized (this) {
      int removeAt = getCount();
      result = loadUpTo(address);
      triggerCallbacks = takeFrom(removeAt);
    }
    if (result != null) {
      removeItems(triggerCallbacks, triggerCallbacks.size() > 1);
      if (!result.updateMask(mask, value)) {
        result = null;
      }
    }
    return result;
  }

  FeedbackModule findFeedbackById(int address, boolean shift)
  {
    int pgIndex = pageOf(address);
    FeedbackModule result;
    List<FeedbackModule> triggerCallbacks;
    synchronized (this) {
      int removeAt = getCount();
      result = loadUpTo(pgIndex);
      triggerCallbacks = takeFrom(removeAt);
    }
    if (result != null) {
      // The offset is measured from the page's first index, so address 35 on a page whose first
      // index is 32 gives offset 3.
      int offset = address - firstIndexOfPage(pgIndex);
      removeItems(triggerCallbacks, false);
      // A false result from setFeedbackBit turns the result into null, after the taken items have
      // already been handed on.
      if (!result.setFeedbackBit(offset, shift)) {
        result = null;
      }
    }
    return result;
  }

  void updateFeedback(RollingStock rollingStock)
  {
    Address address = rollingStock.getAssignment();
    if (address == null) {
      return;
    }

    List<FeedbackModule> triggerCallbacks;
    FeedbackModule result;
    synchronized (this) {
      int removeAt = getCount();
      int pgIndex = pageOf(address.getValue());
      result = loadUpTo(pgIndex);
      triggerCallbacks = takeFrom(removeAt);
    }

    // The enabled flag is read once here and used both for attaching and for removeItems.
    boolean created = isEnabled();
    if (result != null) {
      result.attachSignal(rollingStock, created);
    }
    removeItems(triggerCallbacks, created);
  }

  /**
   * Moves a rolling stock from the module of its current assignment to the module of newAddr. The
   * new module must already exist (getItem), while the old one comes from loadUpTo. Outside the
   * lock, the new module gets attachChain, the taken items are handed on, and the old module gets
   * attachSignal. A null newAddr skips the attach, and a null assignment skips the old module.
   */
  public void attachFeedback(Address newAddr, RollingStock rollingStock)
  {
    FeedbackModule result = null;
    List<FeedbackModule> triggerCallbacks = null;
    FeedbackModule disposeCallbacks;
    synchronized (this) {
      String name = rollingStock.getName();
      SpeedSource obj = this.owner.getByName(name);
      // only the instance registered under this name is moved between modules
      if (obj == rollingStock) {
        int removeAt = getCount();
        if (newAddr != null) {
          int pcIndex = pageOf(newAddr.getValue());
          result = getItem(pcIndex);
        }
        Address oldAddr = rollingStock.getAssignment();
        if (oldAddr != null) {
          int pcIndex = pageOf(oldAddr.getValue());
          disposeCallbacks = loadUpTo(pcIndex);
        } else {
          disposeCallbacks = null;
        }
        triggerCallbacks = takeFrom(removeAt);
      } else {
        disposeCallbacks = null;
      }
    }

    boolean created = isEnabled();
    if (result != null) {
      result.attachChain(newAddr, rollingStock, created);
    }
    removeItems(triggerCallbacks, created);
    if (disposeCallbacks != null)
      disposeCallbacks.attachSignal(rollingStock, created);
  }

  @Override
  protected void onRemoved(FeedbackModule module)
  {
    for (SwitchListener listener : getListeners()) {
      listener.onAdded(this, module);
    }
    logger.finer("Feedback module added.");
  }

  /**
   * Rebuilds the whole list from the vehicles on this slot. All items are taken under the lock,
   * and each assigned vehicle is attached to the page loaded for it. The old and new item lists go
   * to removeAll and removeItems after the lock is released.
   */
  void reloadFeedback(Collection<RollingStock> vehicles)
  {
    InterfaceSlot target = getSettings();
    boolean created = isEnabled();
    List<FeedbackModule> triggerCallbacks;
    List<FeedbackModule> disposeCallbacks;
    synchronized (this) {
      triggerCallbacks = takeAll();
      for (RollingStock rollingStock : vehicles) {
        if (rollingStock.getTarget() == target) {
          Address address = rollingStock.getAssignment();
          if (address != null) {
            int pcIndex = pageOf(address.getValue());
            FeedbackModule result = loadUpTo(pcIndex);
            if (result != null)
              result.attachSignal(rollingStock, created);
          }
        }
      }
      disposeCallbacks = takeFrom(0);
    }
    removeAll(triggerCallbacks);
    removeItems(disposeCallbacks, created);
  }

  void removeFeedback(RollingStock rollingStock)
  {
    // Returns at once for unassigned stock. The module is looked up without loading, and if it is
    // present, attachChain receives the current address.
    Address address = rollingStock.getAssignment();
    if (address == null) {
      return;
    }

    int pgIndex = pageOf(address.getValue());
    FeedbackModule result = getItem(pgIndex);

    if (result != null)
      result.attachChain(address, rollingStock, isEnabled());
  }

  @Override
  protected void dispose(FeedbackModule module)
  {
    for (SwitchListener listener : getListeners()) {
      listener.onRemoved(this, module);
    }
    logger.finer("Feedback module removed.");
  }

  @Override
  protected void disposeAll(List<FeedbackModule> feedbackModules)
  {
    // Tasks are queued only when the owner has no owner of its own and the list is non-empty, and
    // none are queued when the slot has no interface. Each task carries the module's min()
    // address.
    if ((!this.owner.hasOwner()) && (!feedbackModules.isEmpty())) {
      ControlInterface target = getSettings().getInterface();
      if (target != null)
        for (ChildList obj : feedbackModules) {
          final int address = obj.min();
          target.addTask(new SetFeedbackModule(address));
        }
    }
  }

  void clearFeedback(RollingStock rollingStock)
  {
    // Passes the stock to the existing module's onStateChanged; unassigned stock or a missing page
    // does nothing.
    Address address = rollingStock.getAssignment();
    if (address != null) {
      int pgIndex = pageOf(address.getValue());
      FeedbackModule item = getItem(pgIndex);
      if (item != null)
        item.onStateChanged(rollingStock);
    }
  }

  @Override
  protected int getPageSize()
  {
    return 16;
  }

  public final ChildNode getFeedbackAtOffset(int offset)
  {
    // Zero and negative offsets return null. The lookup and the bounds check against size() run
    // under the lock, and a slot is returned only when offset minus max() lies from 0 to size()-1.
    if (offset <= 0) {
      return null;
    }
    int pcIndex = pageOf(offset);
    synchronized (this) {
      ChildList match = getItem(pcIndex);
      if (match != null) {
        int offs = offset - match.max();
        if ((offs >= 0) && (offs < match.size())) {
          return match.get(offs);
        }
      }
    }
    return null;
  }

  public TimedValue getFeedbackSlot(int address)
  {
    // Returns a TimedValue built from the slot's flag, or null when the page has no module or the
    // index lies outside 0 to size()-1.
    FeedbackModule item = getItem(pageOf(address));
    if (item != null) {
      int index = address - item.max();
      if ((index >= 0) && (index < item.size())) {
        return TimedValue.fromFlag(item.isSet(index));
      }
    }
    return null;
  }
}
