/*
 * Registry of train routes that takes ownership of the routes it holds. It tells listeners, and
 * the info server when clients are connected, about additions, removals and bulk changes.
 * Membership changes happen under the instance lock, while disposal and notification run after the
 * lock is released. filter replaces the whole content with a given collection and returns the
 * entries it refused.
 */
package accessory;

import app.adapter.MessageCategory;
import app.railway.control.EventDispatcher;
import app.railway.control.TrainProperty;
import app.railway.control.Vehicle;
import app.station.listeners.TrainRouteListener;
import app.util.ImmutableList2;
import app.util.ListFactory;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public class TrainRouteRegistry 
    extends AbstractItemCollection<Vehicle, 
      TrainProperty, TrainRouteListener> 
    implements RouteHost
{
  private static Logger logger = Logger.getLogger(
      TrainRouteRegistry.class.getName());
      
  
  public TrainRouteRegistry(TaskHost n)
  {
    super(n);
  }

  @Override
  protected final void onPropertyChanged(
      Vehicle route, TrainProperty p, Object val)
  {
    // Definition changes are not delivered here but handed to EventDispatcher as a task carrying
    // the current listener snapshot.
    DefinitionChangeNotifier tk = new DefinitionChangeNotifier(
        this, getListeners(), route, p, val);
    
    EventDispatcher.execute(tk);
    logger.finer("TrainRoute definition changed.");
  }
  
 
  @Override
  public final boolean canAdd(Vehicle route)
  {
    boolean ret;
    synchronized(this)
    {
      // The owner is set inside the lock only when the add succeeds. Notification comes after the
      // lock so listeners run without the registry locked.
      ret = addIfAbsent(route);
      if (ret)
        route.setOwner(this);
    }
    if (ret)
      notifyAdded(route);
    return ret;
  }
  
  
  protected final void notifyAdded(Vehicle route)
  {
    for (TrainRouteListener c : getListeners())
      c.routeAdded(this, route);
    logger.finer("TrainRoute added.");
    InfoServer se = getInfoServer();
    // Client messages go out only when an info server exists and has clients.
    if (se != null && se.hasClients())
    {
      se.getClientManager().sendAdd(
          getController(), route);
    }
  }
  
  
  @Override 
  public final ImmutableList2<Vehicle> 
    filter(Collection<Vehicle> lst)
  {
    List<Vehicle> lst2 = null;
    List<Vehicle> lst3;
    
    synchronized(this)
    {
      // ss keeps the previous content so filterNew can find routes that dropped out. Each route
      // that addIfAbsent refuses is collected in lst2, created lazily, instead of being owned.
      ImmutableList2<Vehicle> ss = getAll();
      clearAll();
      
      for (Vehicle rt : lst)
      {
        boolean b = addIfAbsent(rt);
        if (b)
          rt.setOwner(this);
        else
        {
          if (lst2 == null)
            lst2 = ListFactory.newList();
          lst2.add(rt);
        }
      }
      
      lst3 = filterNew(ss);
    }
    // Refused and dropped routes are disposed outside the lock. A single routesChanged call then
    // covers the whole replacement.
    if (lst2 != null)
      disposeAll(lst2);
    disposeAll(lst3);
    notifyChanged();
    return ImmutableList2.copyOf(lst2);
  }
  
  
  protected final void notifyRemoved(Vehicle rt)
  {
    for (TrainRouteListener c : getListeners())
      c.routeRemoved(this, rt);
    logger.finer("TrainRoute removed.");
    InfoServer se = getInfoServer();
    if (se != null && se.hasClients())
    {
      se.getClientManager().sendRemove( 
          getController(), rt);
    }
  }
  
  
  @Override
  public final void clear()
  {
    // The snapshot taken before clearAll is what gets disposed, and listeners receive one bulk
    // change rather than per-route removals.
    ImmutableList2<Vehicle> ls = getAll();
    clearAll();
    disposeAll(ls);
    notifyChanged();
  }
  
  
  @Override
  public Vehicle create(String nam, 
      String desc, boolean defined)
  {
    // Builds a route without registering it, so canAdd must be called to make this registry its
    // owner.
    return new TrainRoute(nam, desc, defined);
  }
    
    
  @Override
  public final boolean remove(Vehicle rt)
  {
    Vehicle r2;
    synchronized(this)
    {
      // Removal goes by name, so r2 can be a different route with the same name. It is still
      // disposed, but true comes back only when r2 is the very object passed in.
      r2 = removeByName(rt.getName());
    }
    if (r2 != null)
    {
      r2.dispose();
      notifyRemoved(rt);
    }
    return r2 == rt;
  }
  
  
  @Override
  protected final MessageCategory getController()
  {
    return MessageCategory.TRAIN_ROUTE;
  }
  
  
  protected final void notifyChanged()
  {
    for (TrainRouteListener c : getListeners())
      c.routesChanged(this);
    logger.finer("TrainRoutes changed.");
    InfoServer se = getInfoServer();
    if (se != null && se.hasClients())
    {
      se.getClientManager().sendSet(
          getController(), this);
    }
  }
}
