/*
 * Drives one locomotive on top of AbstractLocomotive through four helpers: a segment listener, a
 * signal block adapter, a speed controller and a motion tracker. firePropertyChanged routes each
 * change before the base class sees it: a new train moves the listener and consist membership, new
 * ramp plans re-apply the speed, and new permissions refresh the blocks. applySpeed turns speeds
 * into decoder steps, but only for a train's lead loco. Direction changes and dispose stop the
 * controller and cancel the tracker.
 */
package accessory;

import app.railway.control.Block;
import app.railway.control.Direction;
import app.railway.control.Fuel;
import app.railway.control.ItemFilter;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveProperty;
import app.railway.control.LocomotiveType;
import app.railway.control.Position;
import app.railway.control.Segment;
import app.railway.control.SpeedProfile;
import app.railway.control.StepPlan;
import app.station.listeners.SegmentListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Loc extends AbstractLocomotive {
    private static Logger logger = Logger.getLogger(Loc.class.getName());
    
    private final SegmentListener listener;
    private final SignalListenerAdapter blocks;
    private final SpeedController<Locomotive2> speeds;
    private final MotionTracker<Locomotive2> positions;
    
    
    public Loc(String name, String digitalAddress, LocomotiveType type, boolean motor, Direction direction) {
        super(name, digitalAddress, type, motor, direction);
        
        this.listener = new LocSegmentForwarder(this);
        this.blocks = new SignalListenerAdapter(new EventAdapter(this));
        this.speeds = new SpeedController<Locomotive2>(this);
        this.positions = new BlockRule(this, this);
    }
    
    
    
    
    private void updateBlocks(ItemFilter oldPermissions, ItemFilter newPermissions) {
        // The FINER message is written only when update returns true.
        if (blocks.update(newPermissions, null) && logger.isLoggable(Level.FINER)) {
            logger.finer("Blocks changed for loc " + getName());
        }
    }
    
    /**
     * Re-issues the current speed with NaN as the current speed, so speeds.start runs again once a
     * ramp plan is replaced.
     */
    private void updateTargetSpeed(StepPlan oldPlan, StepPlan newPlan) {
        float speed = getSpeed();
        applySpeed(speed, Float.NaN);
    }
    
    
    private void changeTrain(Segment train, Segment newTrain) {
        // The same train keeps its listener and consist; otherwise the old train loses both before
        // the new one gains them, and null on either side skips that half.
        if (train == newTrain) {
            return;
        }
        if (train != null) {
            train.removeListener(listener);
            removeFromTrain(train);
        }
        if (newTrain != null) {
            newTrain.addListener(listener);
            addToTrain(newTrain);
        }
    }
    
    private void applySpeed(float targetSpeed, float currentSpeed) {
        Segment train = getFunctions2();
        // A loco in a train that is not that train's lead never starts the speed controller.
        if (train != null && LocUtil.getLoc(train) != this) {
            return;
        }
        int step;
        // Negative targets map to step -1; all others go through speedToStepFor.
        if (targetSpeed < 0) {
            step = -1;
        } else {
            step = SpeedMathKt.speedToStepFor(this, targetSpeed);
        }
        speeds.start(step, currentSpeed);
    }
    
    private void addToTrain(Segment train) {
        TrainConsist consist = train.getConsist();
        TrainConsist consist2 = consist.withLocomotive(this);
        // Written back only when withLocomotive returns a different object, so an unchanged
        // consist is left alone.
        if (consist != consist2) {
            train.setConsist(consist2);
        }
    }
    
    private void removeFromTrain(Segment train) {
        TrainConsist consist = train.getConsist();
        TrainConsist consist1 = consist.withoutLocomotive(this);
        // Same identity check, so the warning appears only when the consist changed.
        if (consist != consist1) {
            train.setConsist(consist1);
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Loc '" + getName() + "' removed from train " + train.getName());
            }
        }
    }
    
    
    private void detachTrain() {
        Segment train = getFunctions2();
        if (train != null) {
            train.removeListener(listener);
        }
        blocks.clearListeners();
    }
    
    void onTrainRemoved(Segment train) {
        // Other trains are ignored; only the current one leads to addSegment with null.
        if (train == getFunctions2()) {
            this.addSegment((Segment)null);
        }
    }
    
    @Override
    protected final void setValues(int oldStep, int newStep) {
        // Taken before notifying; profiles are resampled only when oldStep differs from
        // getFunctionCount.
        boolean countChanged = oldStep != this.getFunctionCount();
        CarUpdateListener updateListener = this.owner;
        if (updateListener != null) {
            updateListener.setPosition(this, oldStep, newStep);
        } else {
            this.isSpeedAllowed(oldStep, newStep);
        }
        if (countChanged) {
            this.updateSpeedInfo(oldStep);
        }
    }
    
    @Override
    protected void notifyDirectionChange(Direction direction) {
        // Tracking and the speed ramp end before the base class handles the new direction.
        positions.cancel();
        speeds.stop();
        super.notifyDirectionChange(direction);
    }
    
    @Override
    protected void notifyDecoderStep(int step) {
        positions.onSpeed(step);
        speeds.onFinished();
        super.notifyDecoderStep(step);
    }
    
    @Override
    protected void onSpeedChange(float targetSpeed, float currentSpeed) {
        applySpeed(targetSpeed, currentSpeed);
    }
    
    @Override
    protected void onStateChanged(Position position) {
        Fuel.updateFromSensor(this, position);
    }
    
    
    
    private void updateSpeedInfo(int step) {
        int direction = getPriority();
        SpeedProfile backward = this.getSpeedInfo(Direction.BACKWARD);
        SpeedProfile backward2 = null;
        int index = -1;
        // Resampled only when the length is not step + 1: with step 28 a 15-entry profile is
        // resampled, while a 29-entry one is not.
        if (backward != null && backward.length() != step + 1) {
            backward2 = SpeedProfile.resample(backward, step);
            // The backward profile supplies the index only while the status is backward, by
            // looking up the old profile's speed at getPriority() in the resampled one, passing
            // 5.0f.
            if (this.getStatus().isBackward()) {
                index = backward2.findIndex(backward.speedAt(direction), 5.0f);
            }
        }
        SpeedProfile forward = this.getSpeedInfo(Direction.FORWARD);
        SpeedProfile forward2 = null;
        if (forward != null && forward.length() != step + 1) {
            forward2 = SpeedProfile.resample(forward, step);
            // Forward is the fallback; index stays -1 when no search ran or none returned a
            // non-negative value.
            if (index < 0) {
                index = forward2.findIndex(forward.speedAt(direction), 5.0f);
            }
        }
        if (forward2 != null || backward2 != null) {
            CarUpdateListener updateListener = this.owner;
            // With an owner the profiles and index go through its removeItem and setIndex; without
            // one they are set directly and the index goes to isFlagSet.
            if (updateListener != null) {
                if (forward2 != null) {
                    updateListener.removeItem(this, LocomotiveProperty.SPEED_INFO, forward2);
                }
                if (backward2 != null) {
                    updateListener.removeItem(this, LocomotiveProperty.SPEED_INFO_BACKWARDS, backward2);
                }
                updateListener.setIndex(this, index);
            } else {
                if (forward2 != null) {
                    this.setProperty(LocomotiveProperty.SPEED_INFO, forward2);
                }
                if (backward2 != null) {
                    this.setProperty(LocomotiveProperty.SPEED_INFO_BACKWARDS, backward2);
                }
                this.isFlagSet(index);
            }
        }
    }
    
    void updateFunction(Block funcState) {
        setFilter(getFilter().without(funcState));
    }
    
    @Override
    protected void firePropertyChanged(LocomotiveProperty property, Object value) {
        StepPlan oldPlan;
        StepPlan currentPlan;
        // Local state is updated first; super runs last for every property, listed here or not.
        switch (property) {
            // value is the previous train and getFunctions2() the current one.
            case TRAIN: {
                changeTrain((Segment)value, getFunctions2());
                break;
            }
            case ACCELERATION: {
                oldPlan = (StepPlan)value;
                currentPlan = getDecoderConfig();
                updateTargetSpeed(oldPlan, currentPlan);
                break;
            }
            case DECELERATION: {
                oldPlan = (StepPlan)value;
                currentPlan = getConfig();
                updateTargetSpeed(oldPlan, currentPlan);
                break;
            }
            case PERMISSIONS: {
                updateBlocks((ItemFilter)value, getFilter());
                break;
            }
            case DECODER:
            case INTERFACE:
            case ADDRESS: {
                recalculate();
                break;
            }
        }
        super.firePropertyChanged(property, value);
    }
    
    @Override
    public void dispose() {
        // Ramp, tracking and train listener are all stopped before the base class disposes.
        speeds.stop();
        positions.cancel();
        detachTrain();
        super.dispose();
    }
    
    
    
}
