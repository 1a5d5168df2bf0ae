/*
 * Declares the contract for a track block, joining the Edge, Pairing, ObjectRegistry<TrackFlag>
 * and Assignable roles and adding paired getters and setters for limits, lengths, neighbours,
 * display nodes, occupancy, state, type, weight and attachments. Neighbours come in two forms: a
 * BlockSideInfo from getNext and getPrevious, and a Block from getNext2 and getPrevious2.
 * Occupancy can be replaced outright through setOccupancy, or changed through a Combiner passed to
 * applyOccupancy or applyAll.
 */
package app.railway.control;

import accessory.ObjectRegistry;
import accessory.TrackListener;
import app.control.InterfaceSlot;
import c.a.m.e.node.Node;
import app.station.listeners.StationListener;
import app.util.EnumBitSet;
import app.util.Slot;

public interface Block extends Edge, Pairing<ElementAttribute, StationListener<Block, ElementAttribute>>,
        ObjectRegistry<TrackFlag>, Assignable {

    /**
     * As an interface field this set is implicitly public, static and final, so every
     * implementation and caller shares one instance holding only ELECTRIFIED.
     */
    EnumBitSet<TrackFlag> electrifiedState = EnumBitSet.of(TrackFlag.ELECTRIFIED);

    float getLimit();

    BlockSideInfo getNext();

    Block getNext2();

    float getLength2();

    Node getDisplay();

    Node getMainDisplay();

    TaskHolder getStatus();

    void setActive(boolean active);

    Train getJunction();

    Aspect getSignalClass();

    void addAttachment(Segment segment);

    void setLocation(CrossingPoint point);

    BoosterStatus getTiming();

    Polarity getCircuit();

    boolean isFlagged(AbstractHandler flag);

    FeedbackSet getTransition();

    /**
     * Re-declares an inherited method so that callers holding a Block see the profile typed as
     * Slot<Block>.
     */
    @Override
    Slot<Block> getProfile();

    TrainSequence getState();

    boolean allows(Aspect v, GroupSide side);

    boolean accepts(BoosterStatus timing);

    boolean tryEnable(boolean on);

    void swapAttachments(Segment a, Segment b);

    BlockSideInfo getPrevious();

    void setAttachmentFlag(Segment a, boolean on);

    void setCircuit(Polarity circuit);

    void link(Block neighbor);

    void setOwner(BlockDirection owner);

    CrossingPoint getLocation();

    Block getPrevious2();

    BlockType getType();

    void setTransition(FeedbackSet transition);

    void setJunction(Train tra);

    BlockDirection getDirection();

    InterfaceSlot getInterfaceSlot();

    void setStatus(TaskHolder status);

    float getWeight();

    void setEntry(TrackListener listener);

    void setCategory(BlockSideInfo category);

    Gauge getRouteSet();

    void setRouteSet(Gauge routeSet);

    void setState(TrainSequence state);

    void setType(BlockType type);

    void setPosition(Block2 position);

    Aspect getAspect();

    void setOccupancy(TrackItemSet states);

    /**
     * The Combiner receives this block and a TrackItemSet and yields a TrackItemSet, as its
     * combine signature shows.
     */
    boolean applyOccupancy(Combiner<Block, TrackItemSet> oper);

    void setDisplay(StationListener ix);

    boolean isEnabled();

    Block2 getPosition();

    TrackItemSet getOccupancy();

    void addCategory(BlockSideInfo category);

    void addAttachmentAt(Segment seg, int index) ;

    void addDisplayEntry(StationListener comp);

    void removeTiming(BoosterStatus timing);

    void setWeight(float weight);

    void setFlag(boolean on);

    boolean applyAll(Combiner<Block, TrackItemSet> combiner);

    boolean hasState(TrainSequence state);

    boolean hasMark(AbstractHandler mark);

    boolean hasOccupancy(TrackItemSet states);

    void setLength2(float length);

    void setLimit(float limit);
}
