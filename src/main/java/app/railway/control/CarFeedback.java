/*
 * A concrete feedback that binds a TrackBlock to a Target and reports the car-permission action
 * type, the car object type and the lane category.
 */
package app.railway.control;

public final class CarFeedback extends BaseFeedback<TrackBlock, Target> {
    public CarFeedback(TrackBlock routeController, Target item, Permission kind, int index) {
        super(routeController, item, kind, index);
    }

    public ActionType getType() {
        return ActionType.CAR_PERMISSION;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // The exact-class test keeps equality symmetric, because no other subclass can match a
        // CarFeedback, even with an equal group and kind.
        if (CarFeedback.class != obj.getClass()) return false;
        return equals((CarFeedback) obj);
    }

    public TrackObjectType kind() {
        return TrackObjectType.CAR;
    }

    public TrackObjectType getCategory() {
        return TrackObjectType.LANE;
    }
}
