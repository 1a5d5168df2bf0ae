/*
 * Keeps a paged list of accessory modules, 16 addresses per page, and keeps each module's
 * registrations in step with the two-channel controllers whose address chains point into it.
 * Methods that may add pages record getCount() first, then take the items from that index onward
 * and hand them to removeItems. Zero addresses, and controllers whose device type is not
 * two-channel, are skipped on every path. The dispose and onRemoved hooks pass modules to the
 * registered ReportListeners. In attachItem, the passed chain is unregistered before the
 * controller's current chain is registered.
 */
package accessory;

import app.railway.control.AccessoryDeviceType;
import app.railway.control.AccessoryState3;
import app.railway.control.Address2;
import app.railway.control.AddressChain;
import app.railway.control.Controller;
import app.railway.control.FunctionNode;
import app.railway.control.Throttle;
import app.control.InterfaceSlot;
import app.station.listeners.ReportListener;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public class AccessoryManager extends AbstractPagedList<AccessoryModule, ReportListener>
{
  private static Logger logger = Logger.getLogger(AccessoryManager.class.getName());

  /**
   * Supplies the intersections made by createItem(Address2, ...) and the name lookup in
   * attachItem, and is passed to every module created here.
   */
  private final RouteTrackerListener owner;

  public AccessoryManager(RouteTrackerListener owner, InterfaceSlot target)
  {
    super(target);
    this.owner = owner;
  }

  /**
   * Walks the given chain and unregisters the controller from the existing module of each nonzero
   * address. getItem is used, so no page is added, and a controller that is not two-channel is
   * ignored.
   */
  private void attachItems(Controller controller, AddressChain chain)
  {
    if ((chain != null) && controller.getDeviceType().isTwoChannel())
      while (chain != null) {
        Address2 address = chain.getAddress();
        if (!address.isZero()) {
          AccessoryModule module = getItem(pageOf(address.getNumber()));
          if (module != null) {
            module.unregister(controller, address);
          }
        }
        chain = chain.getNext();
      }
  }

  @Override
  protected AccessoryModule createItem(int minAddr, int maxAddr)
  {
    // Each module spans minAddr to maxAddr with 16 slots, which agrees with getPageSize.
    return new AccessoryModule(this.owner, minAddr, maxAddr, 16);
  }

  public Controller createItem(Address2 address, AccessoryDeviceType type, InterfaceSlot target)
  {
    return this.owner.createIntersection(address, type, target);
  }

  /**
   * Returns null when the address is zero or negative, when its page has no module, or when the
   * computed offset falls outside 0 to getSlotCount()-1. With 16 slots, offset 15 is accepted and
   * offset 16 is rejected.
   */
  public final FunctionNode findItem(int address, AccessoryState3 state)
  {
    if (address > 0) {
      Throttle accessory = getItem(pageOf(address));
      if (accessory != null) {
        int offset = address - accessory.max();
        if ((offset >= 0) && (offset < accessory.getSlotCount())) {
          return accessory.createCommand(offset, state);
        }
      }
    }
    return null;
  }

  @Override
  protected void onRemoved(AccessoryModule module)
  {
    for (ReportListener listener : getListeners()) {
      listener.onAdded(this, module);
    }
    logger.finer("Accessory module added.");
  }

  void attachItemsFrom(Controller controller)
  {
    AddressChain chain = controller.getAddressChain();
    if ((chain != null) && controller.getDeviceType().isTwoChannel()) {
      // Items from the count taken before the walk onward are collected after it and passed to
      // removeItems with false.
      int removeAt = getCount();
      while (chain != null) {
        Address2 address = chain.getAddress();
        if (!address.isZero()) {
          AccessoryModule module = loadUpTo(pageOf(address.getNumber()));
          if (module != null) {
            module.register(controller, address);
          }
        }
        chain = chain.getNext();
      }
      removeItems(takeFrom(removeAt), false);
    }
  }

  public void attachItem(AddressChain chain, Controller controller)
  {
    // Acts only when the owner's registry returns this exact controller for its name. The passed
    // chain is unregistered first, then the controller's current chain is registered.
    if (this.owner.getByName(controller.getName()) == controller) {
      attachItems(controller, chain);
      attachItemsFrom(controller);
    }
  }

  void reloadItems(Collection<Controller> controllers)
  {
    InterfaceSlot target = getSettings();
    List<AccessoryModule> triggerCallbacks;
    List<AccessoryModule> disposeCallbacks;
    // Under the lock, all items are taken and the list is rebuilt from the controllers on this
    // list's slot. Both taken lists go to removeAll and removeItems only after the lock is
    // released, so listener callbacks run outside it.
    synchronized (this) {
      triggerCallbacks = takeAll();
      for (Controller controller : controllers) {
        if ((controller.getTarget() == target) && (controller.getDeviceType().isTwoChannel()))
          for (AddressChain chain = controller.getAddressChain(); chain != null; chain = chain.getNext()) {
            Address2 address = chain.getAddress();
            if (!address.isZero()) {
              AccessoryModule module = loadUpTo(pageOf(chain.getNumber()));
              if (module != null)
                module.register(controller, address);
            }
          }
      }
      disposeCallbacks = takeFrom(0);
    }
    removeAll(triggerCallbacks);
    removeItems(disposeCallbacks, false);
  }

  @Override
  protected void dispose(AccessoryModule module)
  {
    for (ReportListener listener : getListeners()) {
      listener.onRemoved(this, module);
    }
    logger.finer("Accessory module removed.");
  }

  void removeItems(Controller controller)
  {
    // Unregisters the controller along its current chain, and no items are taken or handed on.
    attachItems(controller, controller.getAddressChain());
  }

  /**
   * Does nothing for accessory modules; the feedback list queues interface tasks at this point.
   */
  @Override
  protected void disposeAll(List<AccessoryModule> modules)
  {
  }

  /**
   * Touches only existing modules: each nonzero address whose offset lies within its module's slot
   * range is inserted there, and other addresses are skipped silently.
   */
  void insertItemsAt(Controller controller)
  {
    AddressChain chain = controller.getAddressChain();
    if ((chain != null) && controller.getDeviceType().isTwoChannel()) {
      while (chain != null) {
        Address2 address = chain.getAddress();
        if (!address.isZero()) {
          int listAddress = address.getNumber();
          AccessoryModule module = getItem(pageOf(listAddress));
          if (module != null) {
            int offset = listAddress - module.max();
            if ((offset >= 0) && (offset < module.getSlotCount()))
              module.insertAt(offset, address);
          }
        }
        chain = chain.getNext();
      }
    }
  }

  /**
   * Same walk as insertItemsAt, but the slot at each in-range offset is replaced rather than
   * inserted.
   */
  void replaceItemsAt(Controller controller)
  {
    AddressChain chain = controller.getAddressChain();
    if ((chain != null) && controller.getDeviceType().isTwoChannel()) {
      while (chain != null) {
        Address2 address = chain.getAddress();
        if (!address.isZero()) {
          int listAddress = address.getNumber();
          AccessoryModule module = getItem(pageOf(listAddress));
          if (module != null) {
            int offset = listAddress - module.max();
            if ((offset >= 0) && (offset < module.getSlotCount()))
              module.replaceAt(offset, address);
          }
        }
        chain = chain.getNext();
      }
    }
  }

  @Override
  protected int getPageSize()
  {
    return 16;
  }
}
