/*
 * Holds an immutable list of TrackPermission entries with a forbidden flag. with and without
 * return this or a new set, and forbidden empty results reuse EMPTY.
 */
package app.railway.control;

import app.util.ImmutableList2;
import java.util.Collection;

public final class PermissionSet
        extends GroupSet<Target, TrackPermission> {

    /**
     * A forbidden set with no entries, built once in the static block.
     */
    public static PermissionSet EMPTY;

    static {
        EMPTY = createEmpty();
    }

    private PermissionSet(ImmutableList2<TrackPermission> groups0, boolean forbidden0) {
        super(groups0, forbidden0);
    }

    public static PermissionSet of(
            Collection<TrackPermission> list, boolean forbidden) {
        // Only an empty forbidden request maps to the shared EMPTY; an empty allowed list still
        // gets its own instance.
        if ((list == null || list.isEmpty()) && forbidden) {
            return EMPTY;
        } 
        return new PermissionSet(ImmutableList2.copyOf(list), forbidden);
    }

    public static PermissionSet
    ofPermissions(boolean forbidden0, TrackPermission... groups) {
        return new PermissionSet(ImmutableList2.of(groups), forbidden0);
    }

    private static PermissionSet createEmpty() {
        ImmutableList2<TrackPermission> list = ImmutableList2.empty();

        return new PermissionSet(list, true);
    }

    public PermissionSet with(Target t) {
        if (containsGroup(t)) {
            return this;
        }
        // A new target is added with GroupSide.BOTH through TrackPermission.of.
        return new PermissionSet(groups.plus(TrackPermission.of(t)), forbidden);
    }

    public PermissionSet without(Target t) {
        int i = 0;

        // Counts every entry on t, so all of them are removed. Example: three entries, two of them
        // on t, give n = 1 and a one-element array.
        for (TrackPermission v : groups) {
            if (v.getTrack() == t) {
                ++ i;
            }
        }
        if (i == 0) {
            return this;
        }
        int n = groups.size() - i;

        // When nothing remains, the shared EMPTY is returned only if this set is forbidden;
        // otherwise a new empty set keeps this set's flag.
        if (n == 0 && forbidden) {
            return EMPTY;
        }
        TrackPermission[] array = new TrackPermission[n];
        i = 0;

        for (TrackPermission v : groups) {
            if (v.getTrack() != t) {
                array[i ++] = v;
            }
        }
        return new PermissionSet(ImmutableList2.of(array), forbidden);
    }
}
