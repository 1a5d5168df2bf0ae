/*
 * Action item that locks a lane Target to a Speed value, reporting action type LANE_SPEED and kind
 * LANE. It equals only another LaneSpeedItem that passes sameAs.
 */
package app.railway.control;

public final class LaneSpeedItem extends LockedElement<Target> {
    public LaneSpeedItem(Target lane, Speed value, int id) {
        super(lane, value, id);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if ((obj != null) && (LaneSpeedItem.class == obj.getClass()))
            return sameAs((LaneSpeedItem) obj);

        return false;
    }

    @Override
    public ActionType getType() {
        return ActionType.LANE_SPEED;
    }

    @Override
    public TrackObjectType kind() { return TrackObjectType.LANE; }
}
