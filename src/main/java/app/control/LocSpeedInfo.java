/*
 * Immutable speed and direction request for one locomotive; parts left unset are filled in from
 * the locomotive when read. A step of -2 means no step was given, so getStep falls back to the
 * locomotive's priority. Direction.NONE means the locomotive's current status supplies the
 * direction. The index comes from the head address value, or 0 when the locomotive has no
 * assignment.
 */
package app.control;

import app.railway.control.Address;
import app.railway.control.BitVector;
import app.railway.control.Direction;
import app.railway.control.ElementId;
import app.railway.control.Locomotive;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;

public final class LocSpeedInfo {

    private final Locomotive loc;
    final private int index;
    // -2: no step given, -1: stop
    private final int decoderStep;
    private final Direction direction;
    /**
     * Null means no override, and isEnabled then reads bit 0 of the speed profile.
     */
    private final Boolean forced;

    private LocSpeedInfo(Locomotive loc, int index, int decoderStep, Direction direction, Boolean bool) {
        this.loc = loc;
        this.index = index;
        this.decoderStep = decoderStep;
        this.direction = direction;
        this.forced = bool;
    }

    public static LocSpeedInfo create(Locomotive loc, int decoderStep) {
        Address head = loc.getAssignment();
        int index = head != null ? head.getValue() : 0;
        return new LocSpeedInfo(loc, index, decoderStep, Direction.NONE, null);
    }

    public static LocSpeedInfo createForDirection(Locomotive loc, Direction direction) {
        Address head = loc.getAssignment();
        int index = head != null ? head.getValue() : 0;
        return new LocSpeedInfo(loc, index, -2, direction, null);
    }

    public static LocSpeedInfo createWithDirection(Locomotive loc, int decoderStep, Direction direction) {
        Address head = loc.getAssignment();
        int index = head != null ? head.getValue() : 0;
        return new LocSpeedInfo(loc, index, decoderStep, direction, null);
    }

    /**
     * Unlike the other factories, the given step is stored as the index and no step is kept (-2),
     * so getStep returns the locomotive's priority.
     */
    public static LocSpeedInfo createWithFlag(Locomotive loc, int decoderStep, boolean bool) {
        return new LocSpeedInfo(loc, decoderStep, -2, Direction.NONE, bool);
    }

    public int getIndex() {
        return index;
    }

    public ProtocolAddress getDecoder() {
        return loc.getController();
    }

    /**
     * Given 5 returns 5, and -1 stays -1 for stop. With -2 it returns loc.getPriority().
     */
    public int getStep() {
        int decoderStep = this.decoderStep;
        if (decoderStep == -2) {
            return loc.getPriority();
        }
        return decoderStep;
    }

    /**
     * A given direction wins; otherwise the locomotive's status is read on each call.
     */
    public Direction getResolvedDirection() {
        if (direction.isDirected()) {
            return direction;
        }
        return loc.getStatus();
    }

    public BitVector getSettings() {
        return loc.getSpeedProfile();
    }

    public ElementId getEventInfo() {
        return loc.getId();
    }

    public Protocol getProtocol2() {
        return getDecoder().getProtocol();
    }

    public int getMaxSpeed() {
        return loc.getFunctionCount();
    }

    public Locomotive getMessage() {
        return loc;
    }

    public boolean isForward() {
        return getResolvedDirection().isForward();
    }

    public boolean hasOwnDirection() {
        return direction.isDirected();
    }

    public boolean isDirectionChanged() {
        // True only when a direction was given and it differs from the locomotive's current
        // status.
        return direction.isDirected() && direction != loc.getStatus();
    }

    public boolean isStop() {
        return decoderStep == -1;
    }

    public boolean isReverse() {
        return getResolvedDirection().isBackward();
    }

    public boolean isEnabled() {
        Boolean bool = forced;
        return bool != null ? bool : getSettings().getBit(0);
    }

    public boolean hasStep() {
        // False for createForDirection and createWithFlag, which both store -2.
        return decoderStep != -2;
    }


    @Override
    public String toString() {
        return "LocSpeedInfo " + loc.getName() + ", decderStep=" + decoderStep + ", direction=" + direction;
    }
}
