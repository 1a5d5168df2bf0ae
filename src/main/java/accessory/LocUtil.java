/*
 * Static helpers that read a train Segment through its consist, lead locomotive and block
 * reservation, or act on groups of trains. minPositive treats zero as no limit, so the speed
 * helpers combine limits without a zero one winning. Train lookup prefers an existing train, then
 * an empty one named after the vehicle, then a new one; commands go to the reservation's panel,
 * else to the vehicle's device.
 */
package accessory;

import app.railway.control.Block;
import app.railway.control.BlockReservation;
import app.railway.control.ControlMode;
import app.railway.control.DeviceNames;
import app.railway.control.DirectedElement;
import app.railway.control.ElementBuilder;
import app.railway.control.Locomotive2;
import app.railway.control.Scale;
import app.railway.control.Segment;
import app.railway.control.Session;
import app.railway.control.Switchable;
import app.railway.control.Vehicle2;
import app.railway.control.Direction;
import app.railway.control.PositionOffset;
import app.railway.control.RollingStock;
import app.railway.control.SpeedProfile;
import app.railway.control.StepPlan;
import app.railway.control.ControlItem;
import train.net.protocol.Protocol;
import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.vehicle.action.VehicleCommand;
import app.util.ImmutableSet;
import app.util.LengthUnit;
import app.util.SpeedUnit;

import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LocUtil {
    private static Logger logger = Logger.getLogger(LocUtil.class.getName());
    
    private LocUtil() {}
    
    
    /**
     * Returns NaN without a lead loco; otherwise starts from its cargo position, and both the
     * optional rawPos + length offset and the predicted travel raise it when the status is
     * backward and lower it otherwise.
     */
    public static double predictPosition(final Segment train, final float rawPos, final float length) {
        final LocomotiveItem loc = LocUtil.getLocRun(train);
        if (loc == null) {
            return Double.NaN;
        }
        final Locomotive2 locomotive = loc.getEngine();
        final Direction direction = locomotive.getStatus();
        double startPos = locomotive.getCargo().getPosition();
        // A NaN rawPos skips the offset but the travel is still applied.
        if (!Float.isNaN(rawPos)) {
            final float position = LengthUnit.DEFAULT.toMeters(rawPos + length);
            if (direction.isBackward()) {
                startPos += position;
            } else {
                startPos -= position;
            }
        }
        final Scale scale = train.getShape();
        final double speedMps = SpeedUnit.KM_H.toMetersPerSecond(locomotive.getMaxSpeed()) / scale.getFactor();
        // speedKmh holds the delay value for the direction, so change is scaled speed times delay:
        // 72 km/h is 20 m/s, which with factor 80 is 0.25, and a delay of 2 gives 0.5.
        final double speedKmh = locomotive.getDelay().forDirection(direction);
        final double change = speedMps * speedKmh;
        if (direction.isBackward()) {
            return startPos + change;
        }
        return startPos - change;
    }
    
    /**
     * Zero counts as no limit, so the other value wins: (0, 40) gives 40, (30, 40) gives 30, (0,
     * 0) gives 0. Only zero is special; a negative value still wins Math.min.
     */
    private static float minPositive(final float value1, final float value2) {
        if (value1 == 0) {
            return value2;
        }
        if (value2 == 0) {
            return value1;
        }
        return Math.min(value1, value2);
    }
    
    public static float clampSpeed(final Segment train, final float trainSpeed) {
        final float clamped = getMaxSpeed(train, train.getDirection());
        // A limit applies only when positive and below the request: a limit of 40 turns 60 into 40
        // but leaves 30, and a limit of 0 leaves any speed.
        if (clamped > 0 && (clamped < trainSpeed)) {
            return clamped;
        }
        return trainSpeed;
    }
    
    public static float getSpeedLimitFor(final Segment train, final RollingStock wagon) {
        // The offset is picked by the wagon's type and read for the train's direction; NaN means
        // no entry matched.
        final PositionOffset offset = train.getFeedbackOffsets().findByType(wagon.getType());
        if (offset != null) {
            return offset.getFor(train.getDirection());
        }
        return Float.NaN;
    }
    
    
    public static float getMaxSpeed(final Segment train, final Direction direction) {
        // Combines the consist's distanceTo for the direction with the train's own cap, the
        // smaller positive one winning.
        return minPositive(train.getConsist().distanceTo(direction), LocUtil.getTrainMaxSpeed(train));
    }
    
    
    public static ControlInterface getControlFor(final Segment train) {
        final InterfaceSlot panel = LocUtil.getPanelOf(train);
        if (panel != null) {
            return panel.getInterface();
        }
        return null;
    }
    
    
    public static ControlInterface getDisplayFor(final Session session) {
        // The train may be null here, since getPanelOf returns null for it, which leads to the
        // device fallback.
        final ControlInterface display = LocUtil.getControlFor(session.getFunctions2());
        if (display != null) {
            return display;
        }
        return DeviceNames.getDevice(session);
    }
    
    
    
    public static Segment getOrCreateTrain(final Session vehicle, final ElementBuilder builder) {
        final Segment train = vehicle.getFunctions2();
        if (train != null) {
            return train;
        }
        final Segment namedTrain = builder.getByName(vehicle.getName());
        // A train named after the vehicle is reused only while its consist is empty, then gets
        // this vehicle alone and is switched on; a named train that already has vehicles leads to
        // a new train.
        if (namedTrain != null && namedTrain.getConsist().isEmpty()) {
            namedTrain.setConsist(TrainConsist.ofVehicle(vehicle));
            namedTrain.setOn(true);
            return namedTrain;
        }
        return LocUtil.createTrain(vehicle, builder);
    }
    
    
    private static ImmutableSet<InterfaceSlot> collectOtherPanels(final BlockReservation reservation, final InterfaceSlot panel) {
        ImmutableSet<InterfaceSlot> result = ImmutableSet.empty();
        InterfaceSlot other;
        // Release blocks come first, then reserved ones; targets that are null or equal the given
        // panel are skipped.
        for (final Block feedback : reservation.getRelease()) {
            other = feedback.getTarget();
            if (other != null && other != panel) {
                result = result.plus(other);
            }
        }
        for (final Block feedback : reservation.getReserved()) {
            other = feedback.getTarget();
            if (other != null && other != panel) {
                result = result.plus(other);
            }
        }
        return result;
    }
    
    
    public static void stopTrains(final Collection<Segment> trainsToStop) {
        Segment train;
        final Iterator<Segment> trains = trainsToStop.iterator();
        while (trains.hasNext()) {
            train = trains.next();
            // Only trains whose block has a route are reset; the rest are left as they are.
            if (train.getBlock().hasRoute()) {
                train.reset();
            }
        }
    }
    
    
    public static void setTrainsEnabled(final Collection<Segment> trains, final boolean enabled) {
        for (final Segment train : trains) {
            // A train is enabled or disabled only when it is on, its block has no route and its
            // reservation's control item is on.
            if (train.isOn() && !train.getBlock().hasRoute()) {
                if (isOnCircuit(train)) {
                    train.setActive(enabled);
                }
            }
        }
    }
    
    
    /**
     * Dispatches the command to the display of the vehicle's train and to the
     * displays of its other reserved and released blocks, or else to the
     * vehicle's own device.
     */
    public static boolean tryExecute(final VehicleCommand<? extends Session> visitor) {
        final Session vehicle = visitor.getVehicle();
        final Segment train = vehicle.getFunctions2();
        if (train != null) {
            final BlockReservation reservation = train.getReservation();
            final ControlItem feedback = reservation.getControl();
            if (feedback != null) {
                final InterfaceSlot panel = feedback.getTarget();
                if (panel != null) {
                    final ControlInterface display = panel.getInterface();
                    if (display != null) {
                        // The primary display gets the command first and the other panels after;
                        // true is returned even if none of those others has an interface.
                        display.addTask(visitor);
                        final ImmutableSet<InterfaceSlot> panels = collectOtherPanels(reservation, panel);
                        for (final InterfaceSlot otherPanel : panels) {
                            final ControlInterface otherDisplay = otherPanel.getInterface();
                            if (otherDisplay != null) {
                                otherDisplay.addTask(visitor);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        // Reached when any link from control item to display is missing; false only when this
        // fallback also finds no device.
        final ControlInterface device = DeviceNames.getDevice(vehicle);
        if (device != null) {
            device.addTask(visitor);
            return true;
        }
        return false;
    }
    
    
    
    public static boolean isAllowed(final Segment train, final DirectedElement node) {
        // Checks run in order and stop at the first failure: the train's filter, then lead
        // compatibility, skipped without a lead, then every consist member via allSatisfy.
        if (!train.getFilter().matches(node)) {
            return false;
        }
        final TrainConsist consist = train.getConsist();
        final Locomotive2 lead = consist.getLeadLocomotive();
        if (lead != null && !SpeedMathKt.isCompatible(lead, node.getElement())) {
            return false;
        }
        return consist.allSatisfy(node);
    }
    
    
    public static boolean isPermittedBy(final Vehicle2 accessory, final DirectedElement node) {
        return accessory == null || accessory.getController().matches(node);
    }
    
    
    
    
    
    /**
     * Null for a null train or a reservation without a control item.
     */
    public static InterfaceSlot getPanelOf(final Segment train) {
        if (train == null) {
            return null;
        }
        final ControlItem feedback = train.getReservation().getControl();
        return feedback != null ? feedback.getTarget() : null;
    }
    
    
    
    public static Segment createTrain(final Session vehicle, final ElementBuilder builder) {
        final Segment train = builder.segmentOf(vehicle);
        // Unlike the reuse path in getOrCreateTrain, setOn is not called; the train gets default
        // lights, the vehicle's direction and a consist of just the vehicle.
        train.setFunctions(FunctionSet.DEFAULT_LIGHTS);
        train.setDirection(vehicle.getStatus());
        train.setConsist(TrainConsist.ofVehicle(vehicle));
        return train;
    }
    
    
    public static void startTrains(final Collection<Segment> trains) {
        Segment train;
        final Iterator<Segment> trains2 = trains.iterator();
        while (trains2.hasNext()) {
            train = trains2.next();
            if (train.getBlock().hasRoute()) {
                train.start();
            }
        }
    }
    
    public static boolean checkEmergencyStop(final Segment train, final float speed) {
        // A zero speed never triggers, and neither does a train without a lead loco.
        if (speed == 0) {
            return false;
        }
        final Locomotive2 locomotive = LocUtil.getLoc(train);
        if (locomotive == null) {
            return false;
        }
        final int step = locomotive.getPriority();
        // Triggers when the loco's getPriority() step is above the step for the given speed: step
        // 20 against a speed mapping to 14 returns true, equal steps do not.
        if (step > SpeedMathKt.speedToStepFor(locomotive, speed)) {
            if (LocUtil.logger.isLoggable(Level.WARNING)) {
                LocUtil.logger.warning(String.format("Emergency stop of loc '%s' (%.1f km/h)",
                        train.getName(), locomotive.getMaxSpeed()));
            }
            return true;
        }
        if (LocUtil.logger.isLoggable(Level.FINE)) {
            final SpeedProfile speedInfo = locomotive.getFunctionState();
            if (speedInfo != null) {
                final StepPlan dec = locomotive.getConfig();
                final Scale scale = locomotive.getShape();
                // Logging only, never changing the result: the deceleration plan is evaluated with
                // the current step, 0 and the speed profile, then divided by the scale factor.
                final float stopTime = dec.evaluate(step, 0, speedInfo) / scale.getFactor();
                LocUtil.logger.fine(String.format("Loc %s with position %.3f m will stop in %.1f cm", train.getName(), locomotive.getCargo().getPosition(), stopTime));
            }
        }
        return false;
    }
    
    public static float getTrainLength(final Segment train) {
        final float length = train.getLength();
        // A positive configured length wins; zero or negative falls back to the consist's signed
        // length.
        if (length > 0) {
            return length;
        }
        return train.getConsist().getSignedLength();
    }
    
    public static Locomotive2 getLoc(final Segment train) {
        return train.getConsist().getLeadLocomotive();
    }
    
    /**
     * Returns the consist's lead item, whereas getLoc returns its lead locomotive.
     */
    public static LocomotiveItem getLocRun(final Segment train) {
        return train.getConsist().getLead();
    }
    
    public static float getTrainMaxSpeed(final Segment train) {
        float result = train.getMaxSpeed();
        final Vehicle2 accessory = train.getType();
        // The type's speed limits the train only through minPositive: train 0 and type 50 give 50.
        if (accessory != null) {
            result = LocUtil.minPositive(result, accessory.getSpeed());
        }
        return result;
    }
    
    
    public static CheckFactory getExtension(final Segment train) {
        if (train instanceof Train) {
            return ((Train) train).getInhibitor();
        }
        return null;
    }
    
    public static float getLocSpeed(final Segment train) {
        final Locomotive2 locomotive = LocUtil.getLoc(train);
        if (locomotive != null) {
            return locomotive.getMaxSpeed();
        }
        return 0;
    }
    
    
    public static void resetStop(final Segment train) {
        if (train.getMode().isAutomatic()) {
            train.setMode(ControlMode.SEMI);
        }
        // Both this and applyStop move automatic trains to SEMI; they differ only in the weight,
        // -1 here and 0 there.
        train.setWeight(-1);
    }
    
    /**
     * Each of these lead-loco checks returns false when the train has no lead loco.
     */
    public static boolean isLocRunning(final Segment train) {
        final Locomotive2 locomotive = LocUtil.getLoc(train);
        return locomotive != null && SpeedMathKt.isOccupiedAhead(locomotive);
    }
    
    public static boolean isLocActive(final Segment train) {
        final Locomotive2 locomotive = LocUtil.getLoc(train);
        return locomotive != null && locomotive.isActive();
    }
    
    public static boolean usesAnalogProtocol(final Segment train) {
        final Locomotive2 locomotive = LocUtil.getLoc(train);
        return locomotive != null && locomotive.getController().getProtocol().isAnalog();
    }
    
    public static boolean usesDigitalProtocol(final Segment train) {
        final Locomotive2 locomotive = LocUtil.getLoc(train);
        return locomotive != null && locomotive.getController().getProtocol().isDigital();
    }
    
    public static boolean hasMixedProtocol(final Segment train) {
        Protocol protocol;
        final Iterator<WagonInfo> iterator = train.getConsist().getElements().iterator();
        while (iterator.hasNext()) {
            protocol = iterator.next().getProtocolAddress().getProtocol();
            // Returns true at the first element with a known, non-analog protocol; an empty
            // consist or one of only analog or unknown protocols gives false.
            if (protocol.isKnown() && !protocol.isAnalog()) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean hasLocFunctions(final Segment train) {
        final Locomotive2 locomotive = LocUtil.getLoc(train);
        // True only with a lead loco whose getPriority() is above 0.
        return locomotive != null && locomotive.getPriority() > 0;
    }
    
    public static void applyAutomaticMode(final Segment train) {
        // Switches only a train that is not yet automatic and whose speed is exactly 0; a moving
        // train keeps its mode.
        if (!train.getMode().isAutomatic() && train.getSpeed() == 0) {
            train.setMode(ControlMode.AUTOMATIC);
        }
    }
    
    public static void applyStop(final Segment train) {
        if (train.getMode().isAutomatic()) {
            train.setMode(ControlMode.SEMI);
        }
        train.setWeight(0);
    }
    
    // Called by LocUtil only
    private static boolean isOnCircuit(final Segment train) {
        final Switchable initiator = train.getReservation().getControl();
        // False when the reservation has no control item.
        return initiator != null && initiator.isOn();
    }
    
    
    
    
    
}
