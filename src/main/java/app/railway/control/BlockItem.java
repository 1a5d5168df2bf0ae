/*
 * A StatefulItem of a Block with a relay state and id, reporting action type BLOCK_ACTIVE and
 * object kind BLOCK.
 */
package app.railway.control;

public final class BlockItem extends StatefulItem<Block> {
    public BlockItem(Block object, RelayState state, int id) { super(object, state, id); }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        // Equal only to an object of exactly the same class that passes isSameState.
        if ((obj != null) && (getClass() == obj.getClass()))
            return isSameState((BlockItem)obj);

        return false;
    }

    @Override
    public ActionType getType() {
        return ActionType.BLOCK_ACTIVE;
    }

    @Override
    public TrackObjectType kind() { return TrackObjectType.BLOCK; }
}
