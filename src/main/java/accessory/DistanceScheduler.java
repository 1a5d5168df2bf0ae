/*
 * Creates position triggers for a train's lead locomotive. Each is placed a given distance
 * (converted to meters) ahead of or behind the current position, depending on the direction, and
 * triggers with a runnable are kept in a CheckManager. Positions reported later are forwarded to
 * that manager.
 */
package accessory;

import app.railway.control.Direction;
import app.railway.control.Locomotive2;
import app.railway.control.Segment;
import app.util.LengthUnit;

public final class DistanceScheduler implements CheckFactory {
    
    private final Segment train;
    /** Registered position checks. */
    private final CheckManager pending;
    
    public DistanceScheduler(Segment train) {
        this.train = train;
        this.pending = new CheckManager();
    }

    @Override
    public PositionTrigger createCheck(String name, float distance, Runnable runnable) {
        // No locomotive => no check
        Locomotive2 loc = train.getConsist().getLeadLocomotive();
        // Without a lead locomotive no trigger is created and null is returned.
        if (loc==null) {
            return null;
        }
        Direction dir =  loc.getStatus();
        // Current position
        double buf = loc.getCargo().getPosition();
        
        double dist = LengthUnit.DEFAULT.toMeters(distance);
        PositionTrigger check;
        if (dir.isBackward()) {
            check = new PositionTrigger(name, buf-dist, false, runnable);
        } else {
            check = new PositionTrigger(name, buf+dist, true, runnable);
        }
        // A trigger is returned either way, but only one with a runnable is registered.
        if (runnable!=null) {
            this.pending.addCheck(check);
        }
        return check;
    }
    
    public void triggerPending() {
        runPending();
    }
    
    @Override
    public void checkPosition(double pos) {
        // A position of exactly 0 is not forwarded.
        if (pos!=0) {
            this.pending.updatePositions(pos);
        }
    }
    
    public void runPending() {
        this.pending.clear();
    }
    
    public void addDistance(double pos) {
        pending.checkPosition(pos);
    }

}
