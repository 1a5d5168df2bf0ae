/*
 * Keeps a track route's settings (options, rhythm, items, activate and release feedbacks, name,
 * comment, description, id) as typed entries in the inherited property map, while the active flag
 * lives in its own AtomicBoolean outside that map. setEnabled changes the flag only on a real
 * transition and then hands an EventVisitor for the current listener set to EventDispatcher.
 * Listeners join and leave through addLayoutChild and removeLayoutChild, and addPart sets the
 * owner.
 */
package accessory;

import app.railway.control.AccessoryResetMode;
import app.railway.control.Block3;
import app.railway.control.ElementId;
import app.railway.control.EventDispatcher;
import app.railway.control.ItemProperty2;
import app.railway.control.RollingStock;
import app.railway.control.TrackObjectType;
import app.railway.control.TrackRoute;
import app.station.listeners.TrackRouteListener;
import app.util.EnumBitSet;
import app.util.ImmutableSet;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class of track routes holding items, activate and release
 * feedbacks and an active flag.
 */
public abstract class AbstractTrackRoute
extends AbstractTrackedEntity<Block3, ItemProperty2, TrackRouteListener, WiredListener>
implements Block3
{
  /**
   * Active operation state field
   */
  private final AtomicBoolean active = new AtomicBoolean();
  
  /**
   * Create a new track route with default options, rhythm and empty items.
   */
  public AbstractTrackRoute(final String id, final String name)
  {
    super(id, name, ItemProperty2.ITEMS);
    // Defaults are written raw so options, rhythm (250) and items (TrackRoute.EMPTY) have values
    // before any setter runs.
    putRawProperty(ItemProperty2.OPTIONS, Block3.itemType);
    putRawProperty(ItemProperty2.RHYTHM, 250);
    putRawProperty(ItemProperty2.ITEMS, TrackRoute.EMPTY);
  }  

  @Override
  @SuppressWarnings("unchecked")
  public final EnumBitSet<AccessoryResetMode> getOptions()
  {
    // The stored value is a raw EnumBitSet, so its element type is unchecked; the suppression
    // covers that cast.
    return getPropertyAs(ItemProperty2.OPTIONS, EnumBitSet.class);
  }

  @Override 
  public final TrackObjectType getOwner()
  {
    return TrackObjectType.TRACK_ROUTE;
  }

  /**
   * Marks the route as active state.
   * @param newValue the new active state
   * @return true if state was changed
   */
  @Override
  public final boolean setEnabled(boolean newValue)
  {
    // The compare-and-set succeeds only when the flag holds the opposite value: with the flag
    // false, setEnabled(true) returns true and fires, a second setEnabled(true) finds true and
    // returns false without an event. Of concurrent callers passing the same value, only one sees
    // true.
    boolean changing = active.compareAndSet(!newValue, newValue);
    if (changing) {
      fireActivationChanged();
    }
    return changing; 
  }
  
  /**
   * @return the active state for this route
   */
  @Override
  public final boolean isActive()
  {
    // Read from the atomic flag, not from the property map, so property setters never change it.
    return active.get();
  }
  
  @Override
  public final int getIndex()
  {
    // The index is the rhythm property, the same value setRhythm writes.
    return getIntProperty(ItemProperty2.RHYTHM);
  }

  @Override
  public final void setRhythm(int index)
  {
    updateProperty(ItemProperty2.RHYTHM, index);
  }


  @Override
  public final void setComment(String comment)
  {
    setProperty(ItemProperty2.COMMENT, comment);
  }

  @Override
  public final void setOptions(EnumBitSet<AccessoryResetMode> options)
  {
    setProperty(ItemProperty2.OPTIONS, options);
  }
  
  /**
   * @return the feedback that activates this route
   */
  @Override
  public final RollingStock getActivateFeedback()
  {
    return getPropertyAs(ItemProperty2.ACTIVATE_FEEDBACK, RollingStock.class);
  }

  @Override
  public final RollingStock getReleaseFeedback()
  {
    return getPropertyAs(ItemProperty2.RELEASE_FEEDBACK, RollingStock.class);
  }

  @Override
  public final void setActivateFeedback(RollingStock value)
  {
    setProperty(ItemProperty2.ACTIVATE_FEEDBACK, value);
  }

  @Override
  public final void setReleaseFeedback(RollingStock value)
  {
    setProperty(ItemProperty2.RELEASE_FEEDBACK, value);
  }


  @Override
  public final void setId(ElementId id)
  {
    setProperty(ItemProperty2.ID, id);
  }

  @Override
  public final void setName(String name)
  {
    setProperty(ItemProperty2.NAME, name);
  }

  /**
   * The track route registry this route reports to (null: none).
   */
  @Override
  public final void addPart(WiredListener owner)
  {
    // Stored as the owner.
    setOwner(owner);
  }

  @Override
  public final void setDescription(String description)
  {
    setProperty(ItemProperty2.DESCRIPTION, description);
  }


  @Override
  public final TrackRoute getItems()
  {
    return getPropertyAs(ItemProperty2.ITEMS, TrackRoute.class);
  }


  @Override
  public final void setItems(TrackRoute list)
  {
    setProperty(ItemProperty2.ITEMS, list);
  }

  protected final void fireActivationChanged()
  {
    ImmutableSet<TrackRouteListener> associate = getListenerSet();
    // Unlike the notify methods in AbstractAccessory, no empty-set check is made, so an event is
    // dispatched even when no listener is registered.
    EventVisitor run = new EventVisitor(this, associate);  
    EventDispatcher.execute(run);
  }

  @Override
  public String toString() {
    RollingStock use = getActivateFeedback();
    RollingStock ruse = getReleaseFeedback();
    // Yields "comment (activate,release)" from the feedback assignments; a missing feedback leaves
    // its slot empty, e.g. "comment (,x)".
    StringBuffer out = new StringBuffer();
    out.append(getComment());
    out.append(" (");
    if (use != null)
      out.append(use.getAssignment());
    out.append(',');
    if (ruse != null)
      out.append(ruse.getAssignment());
    out.append(')');
    return out.toString();
  }

  @Override
  public void addLayoutChild(TrackRouteListener child)
  {
    // Listeners added here make up the set fireActivationChanged reads.
    super.addListener(child);
  }

  @Override
  public void removeLayoutChild(TrackRouteListener child)
  {
    super.removeListener(child);
  }
}
