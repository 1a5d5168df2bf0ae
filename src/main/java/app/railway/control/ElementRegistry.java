/*
 * Registry that creates blocks, builds a feedback view for a control interface, and sets locks,
 * signals, elements, profiles and the enabled state per block. It also acts as the controller and
 * edge factory for blocks.
 */
package app.railway.control;

import accessory.BoundedFeedbackCache;
import app.control.ControlInterface;
import app.station.listeners.BlockObserver;

public interface ElementRegistry extends Controller2<Block, BlockObserver>, EdgeFactory<Block> {

    Block create(String name, String type);

    BoundedFeedbackCache buildView(ControlInterface icc);

    void setLock(Block block, TrainSequence trainSpeed);

    void setSignal(Block block, TrackItemSet trackItemSet);

    void addElement(Block block, Aspect aspect, GroupSide mode);

    void setProfile(Block block, BoosterStatus track);

    /**
     * Listener registration forwards to attach and detach, so implementations need only supply
     * those two.
     */
    default void addListener(BlockObserver l) { attach(l); }

    default void removeListener(BlockObserver l) { detach(l); }

    void clearLock(Block block, TrainSequence trainSpeed);

    void setEnabled(Block block, boolean enable);

}
