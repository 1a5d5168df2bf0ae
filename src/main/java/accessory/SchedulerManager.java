/*
 * Locomotive manager that creates its own scheduler on construction, exposes it through
 * getHistory, and builds Loc objects in createSection. close shuts the scheduler down and then
 * closes the superclass.
 */
package accessory;

import app.railway.control.Direction;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveType;
import app.railway.control.Scheduler;

/**
 * Locomotive manager owning the locomotive scheduler.
 */
public final class SchedulerManager
extends LocomotiveManager
{
  private final Scheduler scheduler;

  public SchedulerManager(TaskHost application)
  {
    super(application);
    
    scheduler = ScheduledExecutor.create("Locomotive scheduler");
  }

  @Override
  public void close()
  {
    // The scheduler is stopped before the superclass cleanup runs.
    scheduler.shutdown();
    super.close();
  }

  /**
   * Create a new locomotive object.
   * @return locomotive object created.
   */
  @Override
  public Locomotive2 createSection(String addr, String desc, LocomotiveType type, boolean stable, Direction flags)
  {
    return new Loc(addr, desc, type, stable, flags);
  }


  @Override
  public Scheduler getHistory()
  {
    return scheduler;
  }

}
