/*
 * Holds train types whose owner is set to this registry. Each add, remove, replace-all, clear or
 * property change tells the KindedListener set. When the info server has clients, the matching
 * add, remove or set message is also sent under the TRAIN_TYPE category.
 */
package accessory;

import app.adapter.MessageCategory;
import app.railway.control.Attribute;
import app.railway.control.EventDispatcher;
import app.railway.control.Vehicle2;
import app.station.listeners.KindedListener;
import app.util.ImmutableList2;
import app.util.ListFactory;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * Registry of train types, as TrainRouteRegistry is of train routes. The list is changed under the
 * object monitor, and listeners and clients are notified after the monitor is released.
 */
public class TrainTypeRegistry 
    extends AbstractItemCollection<Vehicle2, 
      Attribute, KindedListener> 
    implements RouteHost2
{
  private static Logger logger = Logger.getLogger(
      TrainTypeRegistry.class.getName());
      
  
  public TrainTypeRegistry(TaskHost n)
  {
    super(n);
  }

  @Override
  protected final void onPropertyChanged(
      Vehicle2 type, Attribute p, Object val)
  {
    // Property changes go through EventDispatcher with a listener snapshot. Add, remove and change
    // notifications instead call listeners directly on the current thread.
    EventDispatcher.execute(new KindedCallTask(this, getListeners(), type, p, val));
    logger.finer("TrainType definition changed.");
  }
  
 
  @Override
  public final boolean canAdd(Vehicle2 type)
  {
    boolean ret;
    synchronized(this)
    {
      // addIfAbsent rejects a type already present. A duplicate then returns false, gets no owner
      // and triggers no notification.
      ret = addIfAbsent(type);
      if (ret)
        ((AbstractTrainType) type).setOwner(this);
    }
    if (ret)
      notifyAdded(type);
    return ret;
  }
  
  
  protected final void notifyAdded(Vehicle2 type)
  {
    for (KindedListener c : getListeners())
      c.typeAdded(this, type);
    logger.finer("TrainType added.");
    InfoServer se = getInfoServer();
    // Listeners are always told; clients are messaged only when a server exists and has clients.
    if (se != null && se.hasClients())
    {
      se.getClientManager().sendAdd(
          getController(), type);
    }
  }
  
  
  /**
   * Replaces the whole contents with lst. Types rejected by addIfAbsent are disposed and
   * returned.
   */
  @Override 
  public final ImmutableList2<Vehicle2> 
    filter(Collection<Vehicle2> lst)
  {
    List<Vehicle2> lst2 = null;
    List<Vehicle2> lst3;
    
    synchronized(this)
    {
      // The old contents are captured before clearing and handed to filterNew; whatever it returns
      // is disposed.
      ImmutableList2<Vehicle2> ss = getAll();
      clearAll();
      
      for (Vehicle2 tt : lst)
      {
        if (addIfAbsent(tt))
          ((AbstractTrainType) tt).setOwner(this);
        else
        {
          // The rejected list is created only when needed. Example: lst [A, B, A] keeps A and B
          // and puts the second A into it.
          if (lst2 == null)
            lst2 = ListFactory.newList();
          lst2.add(tt);
        }
      }
      
      lst3 = filterNew(ss);
    }
    // Disposal and the single notifyChanged happen after the monitor is released.
    if (lst2 != null)
      disposeAll(lst2);
    disposeAll(lst3);
    notifyChanged();
    return ImmutableList2.copyOf(lst2);
  }
  
  
  protected final void notifyRemoved(Vehicle2 tt)
  {
    for (KindedListener c : getListeners())
      c.typeRemoved(this, tt);
    logger.finer("TrainType removed.");
    InfoServer se = getInfoServer();
    if (se != null && se.hasClients())
    {
      se.getClientManager().sendRemove( 
          getController(), tt);
    }
  }
  
  
  @Override
  public final void clear()
  {
    ImmutableList2<Vehicle2> ls = getAll();
    clearAll();
    // All old types are disposed, and then one notifyChanged follows.
    disposeAll(ls);
    notifyChanged();
  }
  
  
  @Override
  public Vehicle2 create(String nam, 
      String desc, boolean defined)
  {
    // create only builds a Train2; it enters the registry only when passed to canAdd or filter.
    return new Train2(nam, desc, defined);
  }
    
    
  @Override
  public final boolean remove(Vehicle2 tt)
  {
    Vehicle2 t2;
    synchronized(this)
    {
      // Lookup is by name, so the removed entry may be a different instance that has the same
      // name.
      t2 = removeByName(tt.getName());
    }
    if (t2 != null)
    {
      t2.dispose();
      notifyRemoved(tt);
    }
    // Returns true only when the stored instance was tt itself. A different type with the same
    // name is still removed and disposed but reports false.
    return t2 == tt;
  }
  
  
  @Override
  protected final MessageCategory getController()
  {
    return MessageCategory.TRAIN_TYPE;
  }
  
  
  protected final void notifyChanged()
  {
    for (KindedListener c : getListeners())
      c.typesChanged(this);
    logger.finer("TrainTypes changed.");
    InfoServer se = getInfoServer();
    if (se != null && se.hasClients())
    {
      se.getClientManager().sendSet(
          getController(), this);
    }
  }
}
