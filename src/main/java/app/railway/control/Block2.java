package app.railway.control;

import accessory.BoosterListener;
import accessory.ObjectRegistry;
import app.station.listeners.StationListener;
import app.util.EnumBitSet;
import app.util.Slot;

public interface Block2
    extends Pairing<AccessoryProperty, StationListener<Block2, AccessoryProperty>>, ObjectRegistry<BoosterType>, Assignable {

    /**
     * Interface fields are implicitly public, static and final; this set starts with no sources.
     */
    EnumBitSet<BoosterType> SOURCE_TYPE = EnumBitSet.noneOf(BoosterType.class);

    BoosterStatus getStatus();

    TaskHolder getTask();

    void setTask(TaskHolder task);

    void addListener(BoosterListener listener);

    void setLimits(BoosterLimits value);

    void setReading(PowerReading reading);

    void setType(BoosterType2 type);

    boolean acceptsReading(PowerReading value);

    /**
     * This narrows the inherited slot type to Slot<Block2>.
     */
    @Override
    Slot<Block2> getProfile();

    void setRollingStock(RollingStock stock);

    /**
     * Tests if this is in the specified status.
     */
    boolean hasStatus(BoosterStatus status);

    void setStatus(BoosterStatus status);

    BoosterType2 getType();

    PowerReading getReading();

    BoosterLimits getLimits();

    RollingStock getRollingStock();

    /**
     * The booster as a block following it sees it: itself while it belongs to its registry, null
     * once removed.
     */
    Block2 getBlock();
}
