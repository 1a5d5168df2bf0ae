/*
 * Records a car shunting permission placed on a track block, reporting the CAR_SHUNT action and
 * the CAR object kind; equality requires exactly this class and leaves the field comparison to
 * sameAs.
 */
package app.railway.control;

public final class CarShuntPermission extends PlacedItem<TrackBlock> {

    public CarShuntPermission(TrackBlock block, ScheduledValue pos, int id) {
        super(block, pos, id);
    }

    public ActionType getType() {
        return ActionType.CAR_SHUNT;
    }

    public TrackObjectType kind() {
        return TrackObjectType.CAR;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || CarShuntPermission.class != obj.getClass())
            return false;
        CarShuntPermission other = (CarShuntPermission) obj;
        return sameAs(other);
    }
}
