/*
 * Base for vehicle property holders that keep a count, a speed and a function bit vector in atomic
 * fields. These start from the protocol address's number and flag and an empty vector. setFunction
 * and setPermission call notifyFunctionChanged only on a real change, and isSpeedAllowed calls
 * self() when count or speed differs. recalculate takes count and speed from the assigned
 * interface's NodeRegistry, or from the address when there is no interface, and passes them
 * through setValues.
 */
package accessory;

import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.control.NodeRegistry;
import app.railway.control.Attribute2;
import app.railway.control.BitVector;
import app.railway.control.ControlType;
import app.railway.control.ItemMatcher;
import app.railway.control.Locomotive;
import app.railway.control.NamedProperty;
import app.railway.control.Scheduler;
import app.station.listeners.PropertyListener;
import train.net.protocol.ProtocolAddress;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public abstract class CountingVehicleBase<T extends Attribute2<G, L>, G extends NamedProperty, 
    L extends PropertyListener<T, G>, 
    IC extends ItemMatcher<T, G, ?>>
    extends AbstractPropertyHolder<T, G, L, IC> implements Locomotive {

  private final AtomicInteger count;
  private final AtomicInteger speed;
  private final AtomicReference<BitVector> state;

  /**
   * Erzeugt ein Lok-Objekt.
   * 
   * @param name the name
   * @param description the description
   * @param bucket the property
   * @param address the address
   */
  protected CountingVehicleBase(String name, String description, 
      G bucket, ProtocolAddress address) {
    super(name, description, bucket);
    this.count = new AtomicInteger(address.getNumber());
    this.speed = new AtomicInteger(address.getFlag());
    this.state = new AtomicReference<>(BitVector.EMPTY);
  }
  
  @Override
  public final ControlType getControlType() {
    return ControlType.VEHICLES;
  }
  
  @Override
  public final int getSpeed4() {
    return speed.get();
  }

  @Override
  public final BitVector getSpeedProfile() {
    return state.get();
  }

  @Override
  public final int getFunctionCount() {
    return count.get();
  }

  @Override
  public final boolean setFunction(int index, boolean on) {
    BitVector sv, newSv;
    do {
      sv = state.get();
      newSv = sv.withBit(index, on);
    } while (!state.compareAndSet(sv, newSv));
    boolean changed = !sv.equals(newSv);
    if (changed) {
      notifyFunctionChanged(index);
    }
    return changed;
  }

  @Override
  public final boolean setPermission(BitVector vector) {
    // Replaces the whole vector and passes -1 instead of a function index.
    final boolean changed = !state.getAndSet(vector).equals(vector);
    if (changed) {
      notifyFunctionChanged(-1);
    }
    return changed;
  }

  @Override
  public final boolean isSpeedAllowed(int count, int speed) {
    // Despite its name, this stores both values. The two getAndSet calls are separate, so a reader
    // can see the new count with the old speed. Example: stored 3 and 0, called with 3 and 1,
    // gives changed true and one self() call.
    final int oldCount = this.count.getAndSet(count);
    final int oldSpeed = this.speed.getAndSet(speed);
    final boolean changed;
    if (oldCount != count || oldSpeed != speed) {
      changed = true;
    } else {
      changed = false;
    }
    if (changed) {
      self();
    }
    return changed;
  }
  
  protected void setValues(int count, int speed) {
    isSpeedAllowed(count, speed);
  }
  
  protected abstract void self();
  
  /**
   * Liefert das Interface, dem das Fahrzeug zugeordnet ist, oder {@code null}.
   */
  public final ControlInterface findTrain() {
    final InterfaceSlot slot = getTarget();
    return slot != null ? slot.getInterface() : null;
  }

  protected final void recalculate() {
    int count;
    int speed;
    final ProtocolAddress address = getController();
    ControlInterface intf = findTrain();
    if (intf != null) {
      final NodeRegistry cache = intf.getResponseHandler();
      count = cache.getIndexFor(address);
      speed = cache.getIndex(this);
    } else {
      // Without an interface, the raw address number and flag are used, the same values the
      // constructor starts from.
      count = address.getNumber();
      speed = address.getFlag();
    }
    setValues(count, speed);
  }
  
  protected abstract void notifyFunctionChanged(int fNumber);

  /** The scheduler the vehicle's updates run on (Segment2's name for it). */
  @Override
  public final Scheduler getSide() {
    return getScheduler();
  }

}
