/*
 * A permission on one Target track for a given side.
 */
package app.railway.control;

public final class TrackPermission extends PermissionsGroup<Target, TrackPermission> {

    private TrackPermission(Target group0, GroupSide side0) {
        super(group0, side0);
    }

    public static TrackPermission of(Target group) {
        return of(group, GroupSide.BOTH);
    }

    public static TrackPermission
    of(Target group, GroupSide side0) {
        // A null track gives null instead of a permission; the one-argument form uses
        // GroupSide.BOTH.
        return group != null ? new TrackPermission(group, side0) : null;
    }

    public Target getTrack() {
        return group;
    }
}
