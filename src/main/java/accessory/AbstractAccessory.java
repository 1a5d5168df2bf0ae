package accessory;

import app.railway.control.AccessoryDeviceType;
import app.railway.control.AccessoryState3;
import app.railway.control.AccessoryState4;
import app.railway.control.Address2;
import app.railway.control.AddressChain;
import app.railway.control.Configuration2;
import app.railway.control.ControlType;
import app.railway.control.Controller;
import app.railway.control.ElementId;
import app.railway.control.EventDispatcher;
import app.railway.control.LayoutProperty;
import app.railway.control.Reservation;
import app.railway.control.StateValue;
import app.railway.control.TrackObjectType;
import train.net.protocol.DecoderProtocol;
import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.station.listeners.ControlListener;
import app.util.EnumBitSet;
import app.util.ImmutableSet;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class of accessories. It holds three atomic values: the current state, the state being
 * switched to, and the reservation control state. State changes go through the owning processor if
 * there is one, otherwise they are applied directly.
 */
public abstract class AbstractAccessory
  extends AbstractTrackedEntity<Controller, LayoutProperty, ControlListener, RouteTrackerListener>
  implements Controller
{
  private static Logger LOG = Logger.getLogger(AbstractAccessory.class.getName());
  
  private final AtomicReference<StateValue> state;
  /**
   * The target of a switch in progress. It equals state once updateStates has run; it starts at
   * the initial state like state.
   */
  private final AtomicReference<StateValue> changingState;
  private final AtomicReference<Reservation> controlState;
  
  protected AbstractAccessory(final String id, final String desc, StateValue initState, AccessoryDeviceType outputDevice)
  {
    super(id, desc, LayoutProperty.COLOR);
    putRawProperty(LayoutProperty.OPTIONS  , Controller.modeClass);
    // -1 marks the switch time as not defined, as getSwitchTime documents.
    putRawProperty(LayoutProperty.SWITCH_TIME  , -1);
    putRawProperty(LayoutProperty.STATE_DELAY  , 0);
    putRawProperty(LayoutProperty.OUTPUT_DEVICE  , outputDevice);
    putRawProperty(LayoutProperty.PROTOCOL     , DecoderProtocol.DEFAULT);
    putRawProperty(LayoutProperty.CONFIGURATION, Configuration2.EMPTY);
    putRawProperty(LayoutProperty.INITIAL_STATE, initState);
    
    state = new AtomicReference<StateValue>(initState);
    changingState = new AtomicReference<StateValue>(initState);
    controlState = new AtomicReference<Reservation>(Reservation.FREE);
  }

  /**
   * Negative result indicates the switch time is not defined.
   * @return the time required to switch the object between 
   * its two possible states.
   */
  @Override
  public final int getSwitchTime()
  {
    return getIntProperty(LayoutProperty.SWITCH_TIME);
  }


  /**
   * @return the assigned decoder protocol.
   */
  @Override
  public final DecoderProtocol getProtocol()
  {
    return getPropertyAs(LayoutProperty.PROTOCOL, DecoderProtocol.class);
  }

  /**
   * @param properties the decoder protocol to assign.
   */
  @Override
  public final void setProtocol(DecoderProtocol properties)
  {
    setProperty(LayoutProperty.PROTOCOL, properties);
  }

  /**
   * @return the address chain of this accessory, may be null.
   */
  @Override
  public final AddressChain getAddressChain()
  {
    return getPropertyAs(LayoutProperty.ADDRESS, AddressChain.class);
  }


  /**
   * Set a new address chain for this accessory. {@link #getAddressChain()}.
   * @param chain the new address chain of this accessory.
   */
  @Override
  public final void setAddressChain(AddressChain chain)
  {
    setProperty(LayoutProperty.ADDRESS, chain);
  }


  /**
   * Checks if the given state of the accessory is valid.
   * @param state the state to check
   * @return true for a valid state
   */
  @Override
  public boolean canSet(StateValue state)
  {
    return state.isValid();
  }
  
  
 
  /**
   * @return the configuration of this accessory.
   */
  @Override
  public final Configuration2 getTarget2()
  {
    return getPropertyAs(LayoutProperty.CONFIGURATION, Configuration2.class);
  }

  /**
   * Sets a new configuration for this accessory.
   * @param configuration new {@link Configuration2} instance. 
   */
  @Override
  public final void setTarget(Configuration2 configuration)
  {
    setProperty(LayoutProperty.CONFIGURATION, configuration);
  }

  @Override
  public final ControlType getControlType()
  {
    return ControlType.ACCESSORIES;
  }

  
  /**
   * Sets the delay for updating the accessory state.
   * @param stateDelay state delay time. 
   */
  @Override
  public final void setStateDelay(int stateDelay)
  {
    updateProperty(LayoutProperty.STATE_DELAY, stateDelay);
  }


  /**
   * @return the initial state of this accessory.
   */
  @Override
  public final StateValue getInitialState()
  {
    return getPropertyAs(LayoutProperty.INITIAL_STATE, StateValue.class);
  }
  
  /**
   * Set a new initial state for this accessory.
   * @param initialState the state value to set as initial one.
   */
  @Override
  public final void setInitialState(StateValue initialState)
  {
    setProperty(LayoutProperty.INITIAL_STATE, initialState);
  }


  @Override
  public final AccessoryDeviceType getDeviceType()
  {
    return getPropertyAs(LayoutProperty.OUTPUT_DEVICE, AccessoryDeviceType.class);
  }

  /**
   * @return the delay for updating the accessory state.
   */
  @Override
  public final int getStateDelay()
  {
    return getIntProperty(LayoutProperty.STATE_DELAY);
  }


  @Override
  public final void setDeviceType(AccessoryDeviceType device)
  {
    setProperty(LayoutProperty.OUTPUT_DEVICE, device);
  }

  
  @Override
  public final void setOptions(EnumBitSet<AccessoryState4> options)
  {
    setProperty(LayoutProperty.OPTIONS, options);
  }
  

  @Override
  public final EnumBitSet<AccessoryState4> getOptions()
  {
    return getPropertyAs(LayoutProperty.OPTIONS, EnumBitSet.class);
  }


  @Override
  public final void setName(String name)
  {
    setProperty(LayoutProperty.NAME, name);
  }

  @Override
  public final void setDescription(String description)
  {
    setProperty(LayoutProperty.DESCRIPTION, description);
  }
  
  /**
   * Sets the ID.
   */
  @Override
  public final void setId(ElementId id)
  {
    setProperty(LayoutProperty.ID, id);
  }

  @Override
  public final void setComment(String comment)
  {
    setProperty(LayoutProperty.COMMENT, comment);
  }

  
  /**
   * Sets the control state, through the owner if there is one.
   * @param state the new control state.
   */
  @Override
  public final void setReservation(Reservation state)
  {
    RouteTrackerListener location = this.owner;
    if (location == null) {
      // With no owner the value is set unconditionally, since a null expected value skips the
      // compare.
      reserve(state, null);
    } else if (getReservation() != state) {
      location.reserveAccessory(this, state, null);
    }
  }


  /**
   * @return always false for accessories.
   */
  @Override
  public boolean isBusy()
  {
    return false;
  }

  /**
   * Atomic method to update the control state.
   * @param newValue the new reservation value
   * @param oldValue the expected reservation value or null to set unconditionally
   * @return true if the control state was changed.
   */
  @Override
  public final boolean reserve(Reservation newValue, Reservation oldValue)
  {
    boolean result;
    // AtomicReference.compareAndSet compares by identity, so oldValue must be the instance
    // currently held, not just an equal one.
    if (oldValue != null) {
      result = controlState.compareAndSet(oldValue, newValue);
    } else {
      oldValue = controlState.getAndSet(newValue);
      // On an unconditional set, a change is reported only when a different instance was replaced.
      result = oldValue != newValue;
    }
    if (result) {
      // Listeners receive the replaced value, not the new one.
      notifyControlChange(oldValue);
    }
    return result;
  }
  
  protected void notifyControlChange(final Reservation value)
  {
    ImmutableSet<ControlListener> listeners = getListenerSet();
    // No event is created or dispatched when nobody listens.
    if (listeners.isEmpty()) {
      return ;
    }
    FunctionVisitor event = new FunctionVisitor(this, listeners, value);  
    EventDispatcher.execute(event);
  }
  /**
   * Replaces the control state, through the owner if there is one.
   * Nothing happens if an owner exists and the current state already
   * equals the given value.
   * @param value the new control state
   * @param current the expected current control state
   * @return true if the control state was changed
   */
  @Override
  public final boolean release(Reservation value, Reservation current)
  {
    RouteTrackerListener location = this.owner;
    if (location == null) {
      return reserve(value, current);
    }
    // With an owner, an equal value returns false without calling the owner, even when current is
    // stale.
    if (!getReservation().equals(value))
    {
      return location.reserveAccessory(this, value, current);
    }
    return false;
  }
  
  /**
   * @return the current control state
   */
  @Override
  public final Reservation getReservation()
  {
    return controlState.get();
  }

  /**
   * Steps the control state back: releases a reservation if there is one,
   * otherwise clears the control flag.
   * @return true if the control state was changed and is no longer reserved
   */
  @Override
  public final boolean isActive()
  {
    Reservation current;
    Reservation updated;
    // Retries the release until no other thread changed the control state in between. Once nothing
    // is reserved it falls through to clearing the control flag.
    while (true) {
      current = getReservation();
      if (!current.isReserved()) {
        break;
      }
      updated = current.release();
      if (release(updated, current)) {
        // True only if this release left nothing reserved. A partly released state returns false.
        return !updated.isReserved();
      }
    }
    // current is the last value read above, and it is re-read after each failed replace.
    while (current.isControl()) {
      updated = current.withControl(false);
      if (release(updated, current)) {
        return true;
      }
      current = getReservation();
    }
    return false;
  }

  /**
   * Reserves this accessory for the given state if the control state allows it.
   * @return true if the new control state is reserved
   */
  @Override
  public boolean setState(StateValue state, boolean flag)
  {
    Reservation current;
    Reservation updated;
    // Optimistic loop: the state is read, checked and replaced again if another thread changed it
    // meanwhile.
    do {
      current = getReservation();
      // A refused reservation returns false without touching the control state.
      if (!current.allows(flag, state)) {
        return false;
      }
      updated = current.reserve(flag, state);
    }
    while (!release(updated, current));
    return updated.isReserved();
  }


  /**
   * @return the initial state, the one {@link #reset()} applies.
   */
  @Override
  public final StateValue getDefaultState()
  {
    return getInitialState();
  }

  @Override
  public final void setRouteTrackerListener(RouteTrackerListener owner)
  {
    setOwner(owner);
  }

  @Override
  public boolean isCurrent(StateValue value)
  {
    return getState().equals(value);
  }

  @Override
  public boolean isTarget(StateValue value)
  {
    return getTargetState().equals(value);
  }

  /**
   * @return true for a state of this accessory's state class.
   */
  @Override
  public boolean isSupported(StateValue value)
  {
    return getStateClass().isInstance(value);
  }

  /**
   * Accessories have no disabled state of their own; every one takes the events of its address.
   */
  @Override
  public boolean isEnabled()
  {
    return true;
  }

  /**
   * The item's own switching index: the switch time (what applyState passes to the owner, as
   * DecouplerItem does with getIndex()). Crossings and turntables keep other values under setIndex.
   */
  @Override
  public int getIndex()
  {
    return getSwitchTime();
  }

  @Override
  public void setIndex(int index)
  {
    setSwitchTime(index);
  }

  /**
   * Only crossings keep a count (their reservation limit); other accessories have none.
   */
  @Override
  public int getCount()
  {
    return 0;
  }

  @Override
  public void setCount(int count)
  {
  }

  @Override
  public final void setSwitchTime(int switchTime)
  {
    updateProperty(LayoutProperty.SWITCH_TIME, switchTime);
  }
  

  /**
   * Returns the decoder instance this accessory uses for communication.
   * @return decoder instance or null, if none assigned
   */
  public final ControlInterface getDecoder()
  {
    InterfaceSlot client = getTarget();
    if (client != null) {
      return client.getInterface();
    }
    return null;
  }
  

  @Override
  public StateValue getTargetState()
  {
    return changingState.get();
  }
  

  
  @Override
  public StateValue getState()
  {    
    return state.get();
  }
  
  
  /**
   * @return the first address of the address chain or
   * {@link Address2#noDirection} if there is no address chain.
   */
  @Override
  public final Address2 getAddress()
  {
    AddressChain list = getAddressChain();
    if (list != null) {
      return list.getAddress();
    }
    return Address2.noDirection;
  }
  
  
  /**
   * Applies the initial state if it is valid.
   */
  @Override
  public final void reset()
  {
    StateValue state = getInitialState();
    // An invalid initial state leaves the accessory unchanged.
    if (state.isValid()) {
      applyState(state);
    }
  }

  /**
   * Switches to the given state, through the owner with the switch time
   * if there is one, otherwise directly.
   * @param state new state
   */
  @Override
  public void applyState(StateValue state)
  {
    RouteTrackerListener processor = this.owner;
    if (processor == null) {
      updateStates(state);
    } else {
      // The switch time may be negative, meaning not defined.
      processor.setAccessoryStateDelayed(this, state, getSwitchTime());
    }
  }


  /**
   * Sets both the state and the changing state.
   * @param value new state value not null 
   * @return true for modified state values
   */
  @Override
  public boolean updateStates(StateValue value)
  {
    // Both values are swapped, so a pending switch is ended as well. Example: state A, changing B,
    // value B gives true because state moved A->B.
    StateValue prior = changingState.getAndSet(value);
    StateValue previous = state.getAndSet(value);
    // False only if both were already equal to value. Only then is fireNoChange called.
    boolean result = !previous.equals(value) || !prior.equals(value); 
    if (result) {
      if (LOG.isLoggable(Level.FINER)) {
        LOG.finer("State change: " + getName() + " " + previous + "->" + value);
      }
      fireStateChanged();
    } else {
      fireNoChange();
    }
    return result;
  }
  

  /**
   * Changes the state value.
   * @param value the new state value not null
   * @return true for modified state
   */
  @Override
  public boolean updateState(StateValue value)
  {
    // Leaves changingState untouched, unlike updateStates.
    StateValue previous = state.getAndSet(value);
    boolean result = !previous.equals(value); 
    if (result) {
      if (LOG.isLoggable(Level.FINER)) {
        LOG.finer("State change: " + getName() + " " + previous + "->" + value);
      }
      fireStateChanged();
    }
    return result;
  }
  
  /**
   * Called when {@link #updateStates(StateValue)} changed nothing.
   */
  protected void fireNoChange()
  {
    // hook for derived classes
  }
  
  /**
   * Changes the changing state value.
   * @param value the new changing state value not null
   * @return true for modified changing state
   */
  @Override
  public boolean setTargetState(StateValue value)
  {
    // Only the changing state is replaced. state keeps its value until updateState or updateStates
    // runs.
    StateValue previous = changingState.getAndSet(value);
    boolean result = !previous.equals(value); 
    if (result) {
      if (LOG.isLoggable(Level.FINER)) {
        LOG.finer("State changing: " + getName() + " " + previous + "->" + value);
      }
      fireStateChanging();
    }
    return result;
  }

  /**
   * Informs listeners about the changing state value.
   */
  protected void fireStateChanging()
  {
    ImmutableSet<ControlListener> listeners = getListenerSet();
    if (listeners.isEmpty()) {
      return ;
    }
    OwnerBinding event = new OwnerBinding(this, listeners);
    EventDispatcher.execute(event);
  }

  /**
   * Informs listeners about the given pair of values.
   */
  @Override
  public final void fireCommand(int first, int second)
  {
    ImmutableSet<ControlListener> listeners = getListenerSet();
    if (listeners.isEmpty()) {
      return ;
    }
    CommandEvent event = new CommandEvent(this, listeners, first, second);
    EventDispatcher.execute(event);
  }

  /**
   * Notifies all listeners about a state change of this accessory.
   */
  protected void fireStateChanged()
  {
    ImmutableSet<ControlListener> listeners = getListenerSet();
    if (listeners.isEmpty()) {
      return ;
    }
    ModelBinder event = new ModelBinder(this, listeners);  
    EventDispatcher.execute(event);
  }
  
  /**
   * Applies a new state with the configured state delay time through the
   * owner, or directly if there is no owner.
   * @param state new state
   */
  protected void scheduleState(StateValue state)
  {
    RouteTrackerListener estate = owner;
    if (estate == null) {
      updateStates(state);
      return;
    }
    // The owner applies the state after getStateDelay(), which defaults to 0. Without an owner it
    // is applied at once, with no delay.
    estate.addTrainAt(this, state, getStateDelay());
  }

  /**
   * Applies a new state through the owner, or directly if there is no owner.
   * @param state new state
   */
  protected void handleState(StateValue state)
  {
    RouteTrackerListener estate = owner;
    if (estate == null) {
      updateStates(state);
      return;
    }
    estate.setAccessoryState(this, state);
  }

  /**
   * Passes a new state to the owner. If there is no owner the state
   * will be changed immediately.
   * @param state new state
   */
  protected void notifyState(StateValue state)
  {
    RouteTrackerListener oprocessor = owner;
    if (oprocessor == null) {
      updateState(state);
    }
    else {
      // Without an owner only state is updated, not changingState. handleState and scheduleState
      // update both.
      oprocessor.addTrain(this, state);
    }
  }

  public final void setFlag(boolean flag)
  {
    Reservation current;
    do {
      current = getReservation();
      // Returns without a write when the occupied flag already matches.
      if (current.isOccupied() == flag) {
        return;
      }
      // Loops until the replace succeeds against the value just read.
      if (release(current.withOccupied(flag), current)) {
        return;
      }
    }
    while (true);
  }

  @Override
  protected void firePropertyChanged(LayoutProperty name, Object value)
  {
    // The owner is told before the new value is stored, so getters still return the old value
    // during the callback. value must be an AddressChain or null, or the cast throws.
    if (name.isAddress()) {
      RouteTrackerListener processor = this.owner;
      if (processor != null) {
        processor.attachAccessory((AddressChain) value, this);
      }
    } else
    if (name == LayoutProperty.INTERFACE) {
      RouteTrackerListener processor = this.owner;
      if (processor != null) {
        // value must be an InterfaceSlot or null, or the cast throws.
        processor.reassignAccessory((InterfaceSlot) value, this);
      }
    }
    super.firePropertyChanged(name, value);
  }

  @Override
  public final InterfaceSlot getTarget()
  {
    return getPropertyAs(LayoutProperty.INTERFACE, InterfaceSlot.class);
  }


  @Override
  public final void setTarget(InterfaceSlot client)
  {
    setProperty(LayoutProperty.INTERFACE, client);
  }

  /**
   * Clears the interface slot.
   */
  @Override
  public final void reset3()
  {
    setTarget((InterfaceSlot) null);
  }
  

  /**
   * Appends all addresses of the chain separated by commas.
   * @param buffer string builder of non-null value.
   * @param chain the address chain, may be null.
   */
  protected static void appendAddress(StringBuilder buffer, AddressChain chain)
  {
    // Example: a chain 12 green then 13 red gives "12g, 13r". A null chain appends nothing.
    while (chain != null) {
      appendDirection(buffer, chain.getAddress());
      chain = chain.getNext();
      if (chain != null) {
        buffer.append(", ");
      }
    }
  }
  
  
  /**
   * Appends the address number followed by 'g' for green or 'r' for red
   * direction. No suffix is appended for other directions.
   * @param chars character builder, must be not null.
   * @param addr the address, must be not null.
   */
  protected static void appendDirection(final StringBuilder chars, final Address2 addr)
  {
    chars.append(addr.getNumber());
    AccessoryState3 direction = addr.getDirection();
    int suffix;
    if (direction.isGreen()) {
      // Held as an int, so it is cast back to char when appended. Without the cast the character
      // code would be appended.
      suffix = 'g'; 
    } else if (direction.isRed()) {
      suffix = 'r';
    } else {
      return;
    }
    chars.append((char) suffix);
  }


  @Override
  public String toString()
  {
    String name = getName();
    String comment = getComment();
    // Assumes getName and getComment are not null. The extra 10 only sizes the buffer.
    StringBuilder out = new StringBuilder(name.length() + 10 + comment.length());
    AddressChain list = getAddressChain();
    // Format is "addresses : name / comment", for example "12g : Switch / yard". Parts are left
    // out for no address or an empty comment.
    if (list != null) {
      appendAddress(out, list);
      out.append(" : ");
    }
    out.append(name);
    if (comment.length() > 0) {
      out.append(" / ");
      out.append(comment);
    }
    return out.toString();
  }

  @Override
  public final TrackObjectType getOwner()
  {
    return TrackObjectType.ACCESSORY;
  }

}
