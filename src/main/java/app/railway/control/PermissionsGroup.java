/*
 * Base for a permission on one group and side. P lets subclasses name their own type, and the
 * group doubles as the Keyed key.
 */
package app.railway.control;

import app.util.Keyed;

public abstract class PermissionsGroup<G extends Edge,
            P extends PermissionsGroup<G, P>> implements Keyed<G> {
    final protected G group;

    final protected GroupSide side;

    protected PermissionsGroup(G group0, GroupSide side0) {
        group = group0;
        side = side0;
    }

    public final G getGroup() {
        return group;
    }

    public final GroupSide getSide() {
        return side;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Equality requires the same runtime class, the identical group object and the same side,
        // so one group on BOTH differs from that group on another side.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PermissionsGroup<?, ?> p = (PermissionsGroup<?, ?>) obj;

        if (group != p.group) {
            return false;
        }
        if (side != p.side) {
            return false;
        }
        return true;
    }

    @Override
    public final G getKey() {
        return group;
    }

    @Override
    public final int hashCode() {
        // Mixes the group and side hashes with the usual 31 multiplier; a null group would throw
        // here.
        var result = 31 + group.hashCode();

        return 31 * result + side.hashCode();
    }

    @Override
    public String toString() {
        return "Permissions group=" + group.getName()
                + ", side=" + side;
    }
}
