/*
 * Base for registries that keep a synchronized listener list and get routes, connection and info
 * server from a task host. Subclasses notify through getListeners, which returns a snapshot, so
 * attaching or detaching during delivery does not disturb an iteration in progress. Lookups
 * through the route controller return null when the host gives no routes.
 */
package accessory;

import app.railway.control.LayoutController;
import app.railway.control.Operable;
import app.railway.control.RailwayModel;
import app.railway.control.Scheduler;
import app.flow.path.RouteReserver;
import app.station.listeners.Listener;
import app.util.ImmutableSet;
import app.util.SynchronizedList;

public abstract class ListenableRegistry<L extends Listener> 
    implements Operable<L>
{
  private final SynchronizedList<L> listeners2 
        = SynchronizedList.empty();
  private final TaskHost owner;
  
  
  protected ListenableRegistry(TaskHost tp)
  {
    owner = tp;
  }
  
  
  @Override
  public final LayoutController getRoutes()
  {
    return owner.getRoutes();
  }
  
  
  @Override
  public final void attach(L ls)
  {
    listeners2.add(ls);
  }
  
  
  /**
   * Nothing to release at this level.
   */
  @Override
  public void release()
  {}
  
  
  @Override
  public final void detach(L ls)
  {
    listeners2.remove(ls);
  }
  
  
  @Override
  public void close()
  {
    // Closing drops all registered listeners.
    listeners2.clear();
  }
  

  @Override
  public Scheduler getHistory()
  {
    LayoutController eb = getRoutes();
    // Null-safe, because without a route controller there is no scheduler.
    return eb != null ? 
        eb.getBlockList().getScheduler() : null;
  }
  
  
  protected final ClientConnection getConnection()
  {
    return owner.getLayout();
  }
  
  
  protected final 
    ImmutableSet<L> getListeners()
  {
    // The copy lets callers iterate without holding the list's lock.
    return listeners2.snapshot();
  }
  
  
  protected final RailwayModel getPermissions()
  {
    LayoutController pb = getRoutes();
    return pb != null ? pb.getPlan() : null;
  }
  

  public final RouteReserver getLayoutContext()
  {
    LayoutController cb = getRoutes();
    return cb != null ? cb.getRoutes2() : null;
  }
  
  
  protected final InfoServer getInfoServer()
  {
    return owner.getSchedule();
  }
}
