/*
 * Runs queued commands by checking the runtime type of each key in runItem and applying the
 * matching action. The actions cover accessory states, intersection states, function events,
 * shunting values, lane speeds, relay states, route steps, car routes, permissions and requests.
 * Each branch acts on the key's own target; if that is null, it falls back to a shared default
 * target held in an AtomicReference. Decoupling, JOIN and SPLIT can move that default to the train
 * now resting in the block, using compare-and-set. Pulsed functions switch outputs on and hand
 * their reset to the Scheduler passed in, while distance moves block the calling thread for a
 * computed running time and then stop.
 */
package accessory;

import app.flow.path.RouteState;
import app.railway.control.Actuator;
import app.railway.control.Block;
import app.railway.control.TrainTarget;
import app.railway.control.Car;
import app.railway.control.CarFeedback;
import app.railway.control.CarRouteItem;
import app.railway.control.ChangeListener2;
import app.railway.control.Command;
import app.railway.control.ControlMode;
import app.railway.control.ControlState;
import app.railway.control.Controller;
import app.railway.control.DelayedListExecutor;
import app.railway.control.DetailedSegment;
import app.railway.control.Direction;
import app.railway.control.Edge;
import app.railway.control.FunctionEvent;
import app.railway.control.FunctionState;
import app.railway.control.IdentityKey;
import app.railway.control.IndexedAccessory;
import app.railway.control.IntersectionStateSegment;
import app.railway.control.ItemFilter;
import app.railway.control.LockedElement;
import app.railway.control.Locomotive;
import app.railway.control.Locomotive2;
import app.railway.control.NamedItem;
import app.railway.control.Permission;
import app.railway.control.PermissionSet;
import app.railway.control.PlacedItem;
import app.railway.control.Platform;
import app.railway.control.RelayState;
import app.railway.control.Request;
import app.railway.control.RouteChain;
import app.railway.control.RouteController;
import app.railway.control.RouteStep;
import app.railway.control.ScheduledValue;
import app.railway.control.Scheduler;
import app.railway.control.Segment;
import app.railway.control.SignalChain;
import app.railway.control.Speed;
import app.railway.control.SpeedProfile;
import app.railway.control.StatefulItem;
import app.railway.control.TrackBlock;
import app.railway.control.Target;
import app.railway.control.TrainPermission;
import app.railway.control.TrainRoute;
import app.railway.control.Vehicle;
import app.railway.control.Vehicle2;
import app.railway.control.VehicleControl;
import app.railway.control.Wagon;
import app.util.ImmutableList2;
import app.util.SpeedUnit;
import app.util.Sleeper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Executes queued commands on their target items.
 */
public final class CommandDispatcher extends DelayedListExecutor<IdentityKey>  {
    
    /**
     * Only used to trace the distance, step and running time of each distance move, at FINE level.
     */
    private static final Logger logger = Logger.getLogger(CommandDispatcher.class.getName());
    
    /**
     * Default target for commands that name no target of their own.
     */
    private final AtomicReference<NamedItem> target;

    /**
     * Lower bound that computeDelay applies to small ids when its flag is set.
     */
    private final int threshold;

    /**
     * The listener goes to the superclass unchanged; the target given here is the first default
     * target and may later be replaced by setTargetIfChanged.
     */
    public CommandDispatcher(ChangeListener2 item, NamedItem target, int threshold) {
        super(item);
        this.target = new AtomicReference<>(target);
        this.threshold = threshold;
    }
    
    /**
     * Gets the delay of a pulsed function: the event's own value, else the actuator's value,
     * but never less than 100.
     * 
     * @param item  Function event.
     * @param out   Actuator to be pulsed.
     * @return      Delay to be used when scheduling the reset.
     */
    private int resolveDelay(FunctionEvent item, Actuator out) {
        // The event's index is used as the pulse length, and zero means it gave none, so the
        // actuator's current value is used instead.
        int millis = item.getIndex();
        if (millis==0) {
            millis = out.currentValue();
        }
        // Example: index 0 and actuator value 40 give max(40, 100) = 100; index 250 gives 250.
        millis = Math.max(millis, 100);
        return millis;
    }
    
    /**
     * The train resting in the block (its active train), or null.
     */
    private static NamedItem occupantOf(Block block) {
        // Yields null when the block has no active train, which setTargetIfChanged treats as
        // "leave the default alone".
        TrainTarget occupant = block.getState().getActiveTrain();
        return occupant != null ? occupant.getTrain() : null;
    }

    /**
     * Used after a decouple function so that later commands without a target reach the train now
     * resting in the segment's reserved block; a segment with no controlling block changes
     * nothing.
     */
    private void refreshTrainState(Segment object) {
        Block block = object.getReservation().getControl();
        if (block!=null) {
            // Change target to item resting in block
            NamedItem item = occupantOf(block);
            setTargetIfChanged(object, item);
        }
    }
    
    /**
     * compareAndSet replaces the default only while it still equals old. If a command named an
     * explicit target that is not the default, or another thread already changed it, nothing is
     * overwritten; a null or identical item is ignored.
     */
    private void setTargetIfChanged(NamedItem old, NamedItem item) {
        if (item!=null && old!=item) {
            target.compareAndSet(old, item);
        }
    }
    
    /**
     * Handles route commands.
     * 
     * @param ctrl
     *            Route controller to be modified.
     * @param rstep
     *            Command to be applied.
     * @return {@code true} if any changes were made, {@code false} otherwise.
     */
    private boolean handleStateCommand(RouteController ctrl, RouteStep rstep) {
        // Each step acts only in one route state and returns false otherwise. START needs no route
        // yet, FINISH needs a route that is not already finishing, and STOP needs a route; any
        // other step changes nothing.
        RouteState routeState = ctrl.getBlock();
        switch (rstep) {
        case START:
            if (!routeState.hasRoute()) {
                ctrl.setActive(true);
                return true;
            }
            break;
            
        case FINISH:
            if (routeState.hasRoute() && !routeState.isFinishing()) {
                ctrl.reset();
                return true;
            }
            break;
            
        case STOP:
            if (routeState.hasRoute()) {
                ctrl.start();
                return true;
            }
            break;
            
        default:
            break;
        }
        
        return false;
    }
    
    /**
     * Applies one shunting value to a whole train segment and returns true only when something was
     * changed.
     */
    private boolean applyTrainShunt(ScheduledValue value, Segment option, Scheduler exec) {
        float v;
        boolean result = false;
        Command cmd = value.getKind();
        switch (cmd) {
        // DIRECTION: set only while the train stands still; no value reverses the direction.
        case DIRECTION:
            // Direction is changed only while the speed is exactly zero; a moving train makes
            // DIRECTION return false.
            if (option.getSpeed()==0.0f) {
                v = value.getAmount();
                Direction dir;
                // A missing (NaN) or zero value reverses the current direction; a positive value
                // sets FORWARD and a negative one BACKWARD, so -1 gives BACKWARD.
                if (Float.isNaN(v) || v==0.0f) {
                    dir = option.getDirection().reverse();
                } else if (v>0.0f) {
                    dir = Direction.FORWARD;
                } else {
                    dir = Direction.BACKWARD;
                }
                option.setDirection(dir);
                result = true;
            }
            break;
            
        // SPEED: set speed up to the maximum for the current direction
        case SPEED:
            if (value.isValid()) {
                v = value.getAmount();
                // Accepted range is 0 up to the maximum speed for the current direction,
                // inclusive; values outside it are dropped and the call returns false.
                if (v>=0.0f && v <= LocUtil.getMaxSpeed(option, option.getDirection())) {
                    option.setWeight(v);
                    result = true;
                }
            }
            break;
            
        case STOP:
            // STOP sets the weight to 0, while HALT below uses -1 to mark an immediate stop.
            option.setWeight(0.0f);
            result = true;
            break;
            
        // HALT: Stop immediately
        case HALT:
            option.setWeight(-1.0f);
            result = true;
            break;

        // Works only through the lead locomotive; without one, or with an invalid value, the
        // result stays false.
        case DISTANCE:
            if (value.isValid()) {
                Locomotive2 loc = option.getConsist().getLeadLocomotive();
                if (loc!=null) {
                    result = tryDistanceStep(loc, value.getAmount());
                }
            }
            break;

        // Needs a block reservation; without one nothing happens and false is returned. A positive
        // valid distance first moves the lead locomotive, and the join itself is done whether or
        // not that move ran.
        case JOIN: {
            Block block = option.getReservation().getControl();
            if (block!=null) {
                if (value.isValid()) {
                    float dist = value.getAmount();
                    if (dist > 0) {
                        Locomotive2 loc = option.getConsist().getLeadLocomotive();
                        if (loc!=null) {
                            ControlMode mode = option.getMode();
                            // The move runs in MANUAL mode, and the previous mode is put back as
                            // soon as tryDistanceStep returns.
                            option.setControlMode(ControlMode.MANUAL);
                            tryDistanceStep(loc, dist);
                            option.setControlMode(mode);
                        }
                    }
                }
                // After the attachments are swapped, the default target follows the train now
                // resting in the block.
                block.swapAttachments(option, null);
                NamedItem item = occupantOf(block);
                setTargetIfChanged(option, item);
                result = true;
            }
            break;
            }

        case SPLIT: {
            Block block = option.getReservation().getControl();
            if (block!=null) {
                int len;
                if (value.isValid()) {
                  // Rounded to whole units, so 2.6 gives 3; an invalid value gives 0.
                  len = Math.round(value.getAmount());
                } else {
                    len = 0;    
                }
                // A backward-facing train uses the negated position, so 3 becomes -3; zero is left
                // as is.
                if (len!=0 && option.getDirection().isBackward()) {
                    len = -len;
                }
                block.addAttachmentAt(option, len);
                NamedItem item = occupantOf(block);
                setTargetIfChanged(option, item);
                result = true;
            }
            break;
            }

        default:
            break;
        }
        return result;
    }
    
    /**
     * Shared by locomotives, wagons and track blocks; SPEED and DISTANCE need a VehicleControl,
     * and the other commands fall back to the step setter.
     */
    private boolean applyShuntToSpeedable(ScheduledValue value, Locomotive base, Scheduler exec) {
        boolean result = false;
        Command cmd = value.getKind();
        switch (cmd) {

        // DIRECTION: set the given direction, or reverse it when no value is given.
        case DIRECTION:
            // Direction commands are applied only when isReversed() reports true; otherwise the
            // result is false.
            if (base.isReversed()) {
                float v = value.getAmount();
                // A NaN or zero value calls reset5, while any other value passes FORWARD for
                // positive and BACKWARD for negative to removeStatus.
                if (Float.isNaN(v) || v==0.0f) {
                    base.reset5();
                } else {
                    base.removeStatus(v>0.0f ? Direction.FORWARD : Direction.BACKWARD);
                }
                result = true;
            }
            break;

        // STOP: stop the vehicle, or go to step 0 if it can't be stopped directly.
        case STOP:
            // Vehicles without direct stop control are set to step 0 instead.
            if (base instanceof VehicleControl) {
                ((VehicleControl)base).stop();
            } else {
                base.setPriority(0);
            }
            result = true;
            break;

        // HALT: stop immediately, or go to step 0 if it can't be halted directly.
        case HALT:
            if (base instanceof VehicleControl) {
                ((VehicleControl)base).reset4();
            } else {
                base.setPriority(0);
            }
            result = true;
            break;

        // SPEED: Set speed
        case SPEED:
            // An invalid value, or a base that is not a VehicleControl, leaves the result false.
            if (value.isValid()) {
                if (base instanceof VehicleControl) {
                    ((VehicleControl)base).setSpeed(value.getAmount());
                    result = true;
                }
            }
            break;

        // STEP: Set step
        case STEP:
            if (value.isValid()) {
                int step = Math.round(value.getAmount());
                // Step is rounded and must lie in 0..getFunctionCount() inclusive; for example,
                // 2.4 becomes step 2, and -1 is rejected.
                if (step>=0 && step <= base.getFunctionCount()) {
                    base.setPriority(step);
                    result = true;
                }
            }
            break;

        // DISTANCE: Move by distance
        case DISTANCE:
            // Without a valid value the move is 5 units; non-VehicleControl bases are skipped and
            // return false.
            if (base instanceof VehicleControl) {
                float dist;
                if (value.isValid()) {
                  dist = value.getAmount();
                } else {
                    dist = 5f;
                }
                result = tryDistanceStep((VehicleControl)base, dist);
            }

            // DISTANCE has no break of its own and falls through into default, which only breaks.
            default:
                break;
        }
        return result;
    }
    
    /**
     * An empty list returns false so the caller sees no change. Otherwise the result is true, even
     * if an actuator ignores the state.
     */
    private boolean applyFunctionToItems(FunctionEvent item, ImmutableList2<Actuator> outs, Scheduler exec) {
        if (outs.isEmpty()) {
            return false;
        }
        FunctionState state = item.getState();
        // Every output is switched on before any reset is scheduled, so the reset timers start
        // only after all outputs are on.
        if (state.isPulse()) {
            // First switch outputs to on state
            for (Actuator out : outs) {
                out.apply(FunctionState.ON);
            }
            // Then schedule their reset runnables
            for (Actuator out : outs) {   
                // The delay is worked out per actuator, because the fallback uses each actuator's
                // own value.
                final int buf = resolveDelay(item, out);
                exec.schedule(new OffRunnableAlt(this, out), buf);
            }
        } else {
            for (Actuator out : outs) {
                out.apply(state);                
            }
        }
        return true;
    }
    
    private boolean applyFunctionToItem(FunctionEvent item, Actuator out, Scheduler exec) {
        // A null actuator (no function matched) gives false without touching the scheduler.
        if (out==null) {
            return false;
        }

        FunctionState state = item.getState();
        if (state.isPulse()) {
            // For a pulse, the output is set ON now and returns through the scheduled OffRunnable
            // after the delay.
            int buf = resolveDelay(item, out);
            // Switch to ON state and schedule the reset runnable.
            out.apply(FunctionState.ON);
            exec.schedule(new OffRunnable(this, out), buf);
        } else {
            out.apply(state);
        }
        return true;
    }
    
    /**
     * Moves by running at a chosen step for a computed time and then stopping; it returns false
     * without moving unless the current step is 0 and the distance is a positive number.
     */
    private boolean tryDistanceStep(VehicleControl loc, float distance) {
        // Only when no movement is pending and the distance is positive.
        int priority = loc.getPriority();
        if (priority !=0 || Float.isNaN(distance) || distance <= 0.0f) {
          return false;
            
        }
        
      // Begins from the profile's start step; a negative start means no usable step and returns
      // false.
      SpeedProfile profile =  loc.getFunctionState();
      int step = profile.getStart();
      if (step < 0) {
          return false;
      }
      
        // Longer distances use the next step
        if (distance > 10f) {
            step++;
        }
        // Don't exceed max. step count
        if (step > loc.getFunctionCount()) {
            return false;
        }

        // Running time t = factor × 1000 × distance / speed, with the speed in cm/s. For example,
        // factor 1, distance 20 and 50 cm/s give 400 ms. A zero speed gives an infinite quotient,
        // which Math.round clamps to Integer.MAX_VALUE.
        float buf;
        buf = loc.getShape().getFactor();
        buf *= 1000f;
        float v = profile.speedAt(step);
        // Running time in milliseconds
        buf = buf * distance;
        v = SpeedUnit.DEFAULT_UNIT.convert(SpeedUnit.CM_S, v);
        int t = Math.round(buf/v);
        
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Distance=" + distance + ", step=" + step + ", time=" + t + " ms");
        }
        loc.setPriority(step);
        // Run for time t, then stop
        Sleeper.sleepMillis(t);
        loc.stop();
        
        return true;
    }
    
    private NamedItem currentTarget() {
        return target.get();
    }

    @Override
    public int computeDelay(IdentityKey item, boolean unused) {
        int id = item.getId();
        return id<threshold && unused ? threshold : id;
    }

    @Override
    public boolean runItem(IdentityKey key, Scheduler exec) {
        if (key instanceof IndexedAccessory) {
            IndexedAccessory acc = (IndexedAccessory)key;
            
            Controller ctl = acc.getTarget();
            // The accessory state is applied only when a controller exists and its profile
            // currently holds a value.
            if (ctl!=null && ctl.getProfile().get() != null) {
                ctl.applyState(acc.getAccessoryState());
                return true;
            }
        } else if (key instanceof IntersectionStateSegment) {
            IntersectionStateSegment seg = (IntersectionStateSegment)key;
            ControlState state = seg.getTarget();
            if (state!=null) {
                state.setState(seg.getState());
                return true;                
            }
        } else if (key instanceof DetailedSegment) {
            DetailedSegment item = (DetailedSegment)key;
            FunctionEvent fe = item.getDetail();
            Car car = fe.getKind();
            NamedItem obj = item.getTarget();
            // A null target falls back to the shared default, which may be of any type; each case
            // below checks the type and does nothing on a mismatch.
            if (obj==null) {
                obj = currentTarget();
            }
            switch (item.getType()) {

            // TRAIN_FUNCTION: Applies an event to a train
            case TRAIN_FUNCTION:
                if (obj instanceof Segment) {
                    Segment segment = (Segment)obj;
                    if (applyFunctionToItems(fe, TrackLookup.lookup(segment, car), exec)) {
                        // Functions whose name starts with "decouple" wait 100 ms before the
                        // block's occupant is read and the default target is moved.
                        if (car.getName().startsWith("decouple")) {
                            Sleeper.sleepMillis(100L);
                            refreshTrainState(segment);
                        }
                        return true;
                    }
                }
                break;

            // LOCOMOTIVE_FUNCTION: Applies an event to a locomotive
            case LOCOMOTIVE_FUNCTION:
                if (obj instanceof Locomotive2) {
                    // If no matching function is found and null is returned, applyFunctionToItem
                    // reports false.
                    Actuator out = TrackLookup.findFunction(((Locomotive2)obj), car);
                    return applyFunctionToItem(fe, out, exec);
                }
                break;
                
            // WAGON_FUNCTION: Applies an event to a wagon
            case WAGON_FUNCTION:
                if (obj instanceof Wagon) {
                    Actuator out = TrackLookup.findFunction((Wagon)obj, car);
                    return applyFunctionToItem(fe, out, exec);
                }
                break;
                
            // CAR_FUNCTION: Applies an event to a car
            case CAR_FUNCTION:
                if (obj instanceof TrackBlock) {
                    Actuator out = TrackLookup.findFunction((TrackBlock)obj, car);
                    return applyFunctionToItem(fe, out, exec);
                }
                break;

            default:
                break;
            }

        } else if (key instanceof PlacedItem) {
            PlacedItem item = (PlacedItem)key;
            
            ScheduledValue control = item.getPosition();
            NamedItem obj = item.getTarget();
            if (obj==null) {
                obj = currentTarget();
            }
            switch (item.getType()) {

            // TRAIN_SHUNT: Apply a shunting onto a train
            case TRAIN_SHUNT: {
                // A null or non-Segment target leaves the switch and ends in false.
                if (obj instanceof Segment) {
                    return applyTrainShunt(control, (Segment)obj, exec);
                }
                break;
                }

                // LOCOMOTIVE_SHUNT: Shunt
                case LOCOMOTIVE_SHUNT: {
                    if (obj instanceof Locomotive2) {
                        return applyShuntToSpeedable(control, ((Locomotive2)obj), exec);
                    }
                    break;
                    }
                    
                // WAGON_SHUNT: Shunt
                case WAGON_SHUNT: {
                    if (obj instanceof Wagon) {
                        return applyShuntToSpeedable(control, ((Wagon)obj), exec);
                    }
                    break;
                    }
                    
                // CAR_SHUNT: Shunt
                case CAR_SHUNT: {
                    if (obj instanceof TrackBlock) {
                        return applyShuntToSpeedable(control, ((TrackBlock)obj), exec);
                    }
                    break;
                    }

            default:
                break;
            }
            
        } else if (key instanceof LockedElement) {
            LockedElement feedback = (LockedElement)key;
            Speed speed = feedback.getLock();
            NamedItem obj = feedback.getTarget();
            if (obj==null) {
                obj = currentTarget();
            }
            switch (feedback.getType()) {

            // LANE_SPEED: sets reference speed of lane 
            case LANE_SPEED:
                // Only Target objects take a lane speed; other objects are ignored.
                if (obj instanceof Target) {
                    ((Target)obj).setSpeed(speed.getValue());
                    return true;
                }
                break;
                
            default:
                break;
            }

        } else if (key instanceof StatefulItem) {
            StatefulItem item = (StatefulItem)key;
            RelayState state = item.getState();
            NamedItem obj = item.getTarget();
            if (obj==null) {
                obj = currentTarget();
            }

            switch (item.getType()) {

            // Both types switch an Edge on or off from the relay's active flag.
            case BLOCK_ACTIVE: 
            case LANE_ACTIVE:
                if (obj instanceof Edge) {
                    ((Edge)obj).setOn(state.isActive());
                    return true;
                }    
                break;
                
            default:
                break;
            }
            
        } else if (key instanceof TrainRoute) {
            TrainRoute item = (TrainRoute)key;
            Segment obj = item.getTarget();
            // The default is used only when it is a Segment; otherwise obj stays null and the key
            // yields false.
            if (obj==null) {
                NamedItem buf = currentTarget();
                if (buf instanceof Segment) {
                    obj = (Segment)buf;
                }
            }
            if (obj!=null) {
                // Route changes apply only to a segment that is on; when it is off, nothing is
                // changed and false is returned.
                if (obj.isOn()) {
                    Vehicle2 option = item.getConditions();
                    if (option!=null) {
                        // Conditions, when present, replace the segment's vehicle before the chain
                        // is changed.
                        obj.setVehicle(option);
                    }

                    Vehicle item2 = item.getLinked();
                    if (item2!=null) {
                        SignalChain chain = obj.getChain();
                        // A new chain from chain.add(item2) is stored only if the linked vehicle
                        // is already in the chain and is not its primary.
                        if (chain.getPrimary()!=item2 && chain.contains(item2)) {
                            SignalChain buf = chain.add(item2);
                            obj.setChain(buf);
                        }
                    } else if (option!=null) {
                        SignalChain chain = obj.getChain();
                        if (chain.getPrimary()!=null) {
                            SignalChain buf = chain.add(null);
                            obj.setChain(buf);
                        }
                    }
                    RouteStep cmd = item.getKind();
                    // The route step runs last, and its result becomes the key's result.
                    return handleStateCommand(obj, cmd);
                }
            }

        } else if (key instanceof CarRouteItem) {
            CarRouteItem item = (CarRouteItem)key;
            TrackBlock obj = item.getTarget();
            if (obj==null) {
                NamedItem buf = currentTarget();
                if (buf instanceof TrackBlock) {
                    obj = (TrackBlock)buf;
                }
            }
            if (obj!=null) {
                if (obj.isOn()) {
                    Platform item2 = item.getLinked();
                    if (item2!=null) {
                        RouteChain chain = obj.getRoutes();
                        // The chain is switched only when the platform is already in it and not
                        // yet primary.
                        if (chain.getPrimary()!=item2 && chain.contains(item2)) {
                            obj.setRoutes(chain.select(item2));
                        }
                    }
                    RouteStep cmd = item.getKind();
                    return handleStateCommand(obj, cmd);
                }  
            }

        } else if (key instanceof CarFeedback) {
            CarFeedback item= (CarFeedback)key;
            TrackBlock obj = item.getTarget();
            if (obj==null) {
                NamedItem buf = currentTarget();
                if (buf instanceof TrackBlock) {
                    obj = (TrackBlock)buf;
                }
            }
            if (obj!=null) {
                Target item2 = item.getGroup();
                if (item2!=null) {
                    Permission perm = item.getKind();
                    PermissionSet set = obj.getPermissions();
                    PermissionSet setAlt;
                    // XOR: an allow on a non-forbidding set, or a deny on a forbidding set, adds
                    // the group, and the other two cases remove it. For example, deny with
                    // forbidden gives false^true = true, so the group is added.
                    if (perm.isAllow()^set.isForbidden()) {
                        setAlt = set.with(item2);
                    } else {
                        setAlt = set.without(item2);
                    }
                    // Reference check: the setter runs only when with/without returned a different
                    // object.
                    if (setAlt!=set) {
                        obj.setPermissions(setAlt);
                    }
                }
            }

        } else if (key instanceof TrainPermission) {
            TrainPermission item = (TrainPermission)key;
            Segment obj = item.getTarget();
            if (obj==null) {
                NamedItem buf = currentTarget();
                if (buf instanceof Segment) {
                    obj = (Segment)buf;
                }
            }
            if (obj!=null) {
                Block item2 = item.getGroup();
                if (item2!=null) {
                    Permission perm = item.getKind();
                    ItemFilter set = obj.getFilter();
                    ItemFilter setAlt;
                    // Same XOR rule as for car permissions, applied to the segment's block filter.
                    if (perm.isAllow()^set.isForbidden()) {
                        setAlt = set.with(item2);
                    } else {
                        setAlt = set.without(item2);
                    }
                    if (setAlt!=set) {
                        obj.setFilter(setAlt);
                    }
                }
            }
            
        } else if (key instanceof Request) {
            Request req = (Request)key;
            // A request carries its own action and always counts as handled.
            req.execute();
            return true;
        }
        
        return false;
    }

}
