package app.map.layer;

import app.railway.control.ImmutableList;
import app.util.ImmutableSet;
import app.core.rail.layout.ActionElement;
import app.core.rail.layout.BlankElement;
import app.map.item.BlockGroup;
import app.core.rail.layout.BlockLinkElement;
import app.core.rail.layout.BlockTurnoutStepElement;
import app.core.rail.layout.BoosterElement;
import app.core.rail.layout.BuildingElement;
import app.core.rail.layout.CarElement;
import app.core.rail.layout.ClockElement;
import app.core.rail.layout.CombiSignalElement;
import app.core.rail.layout.ConditionalElement;
import app.core.rail.layout.ControlElement;
import app.core.rail.layout.CrossingElement;
import app.core.rail.layout.ElevatorElement;
import app.core.rail.layout.FeedbackTextElement;
import app.core.rail.layout.GridElement;
import app.core.rail.layout.GroupElement;
import app.core.rail.layout.HandleElement;
import app.core.rail.layout.ImageElement;
import app.core.rail.layout.IntersectionElement;
import app.map.item.LaneElement;
import app.map.item.LaneGroup;
import app.core.rail.layout.LaneLinkElement;
import app.core.rail.layout.LaneStepElement;
import app.core.rail.layout.LaneTurnoutStepElement;
import app.core.rail.layout.LightElement;
import app.core.rail.layout.LockElement;
import app.core.rail.layout.LockableElement;
import app.map.item.MapItem;
import app.map.item.Placeable;
import app.core.rail.layout.PlainElement;
import app.core.rail.layout.PlatformElement;
import app.core.rail.layout.PointElement;
import app.core.rail.layout.RefuelElement;
import app.core.rail.layout.RelayElement;
import app.core.rail.layout.RouteElement;
import app.core.rail.layout.RoutingElement;
import app.core.rail.layout.SinkElement;
import app.core.rail.layout.SoundElement;
import app.core.rail.layout.SpeedElement;
import app.core.rail.layout.StationElement;
import app.core.rail.layout.TextElement;
import app.core.rail.layout.TrainTextElement;
import app.core.rail.layout.TransferTableElement;
import app.map.item.TurnoutGroup;
import app.core.rail.layout.TurnoutStepElement;
import app.core.rail.layout.TurntableElement;
import app.railway.control.Block;
import app.railway.control.TrackElement;
import app.railway.control.Target;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Builder creating an {@link ItemList} from layout map items.
 */
public class LayerBuilder {

    /** comparator ordering items by y and then by x coordinate. */
    private static final DepthComparator depthOrder = new DepthComparator();

    /**
     * Get a block indicator item for the given block source.
     * @param block the block source
     * @return the indicator item, or null if the source is not supported
     */
    private static final BlockIndicator toItem(final Placeable block) {
        // Only BlockGroup and TurnoutGroup sources yield an indicator. Any other type, and null,
        // returns null, so callers must accept a null indicator.
        if (block instanceof BlockGroup) {
            final Block model = ((BlockGroup)block).getBlockModel();
            return new BlockHolder(model);
        } else if (block instanceof TurnoutGroup) {
            final TurnoutGroup group = (TurnoutGroup)block;
            final TrackElement turnout = group.getTurnout();
            final ImmutableSet<TurnoutState> states = group.getStates();
            // A turnout group is shown through its turnout and the set of states it covers, not
            // through a block model.
            return new ListedStep(turnout, states);
        } else {
            return null;
        }
    }

    /**
     * Get a signal item for the given lane element.
     * @param signal the lane element
     * @return the signal item, or null if the element is not supported
     */
    private static final CellKind toSignalItem(final LaneElement signal) {
        // This uses the same dispatch as toItem, but for lane elements. Only LaneGroup and
        // TurnoutGroup are supported, and anything else, including null, gives null.
        if (signal instanceof LaneGroup) {
            final Target trackSignal = ((LaneGroup)signal).getLaneModel();
            return new LaneHolder(trackSignal);
        } else if (signal instanceof TurnoutGroup) {
            final TurnoutGroup group = (TurnoutGroup)signal;
            final TrackElement turnout = group.getTurnout();
            final ImmutableSet<TurnoutState> states = group.getStates();
            return new ControlBoard(turnout, states);
        } else {
            return null;
        }
    }

    /**
     * Create an item list from the map items of a layer.
     * @param renderer the renderer applied to each item
     * @param layer the map items of the layer
     * @return the item list, sorted by index and depth
     */
    public static ItemList build(final LayerRenderer renderer, final ImmutableList<MapItem> layer) {
        int index;
        final ItemList items = new ItemList();
        // These caches let a run of consecutive links to the same block or lane share one
        // indicator instance. Switching between block links and lane links clears the other cache,
        // so returning to a block later builds a fresh indicator.
        Placeable lastBlock = null;
        LaneElement lastSignal = null;
        CellKind lastSignalItem = null;
        BlockIndicator blockItem = null;
        // Items are handled in the layer's iteration order. Because of the caches, a different
        // input order changes which items share an indicator.
        for (final Iterator<MapItem> it = layer.iterator(); it.hasNext(); ) {
            final MapItem obj = it.next();

            // determine item
            AbstractItem item = null;
            if (obj instanceof BlockLinkElement) {
                final BlockLinkElement lc = (BlockLinkElement)obj;

                // get block indicator for the linked block
                final Placeable block = lc.getBlock();
                // This is a reference comparison, so a new indicator is made only when the linked
                // block object changes. A null block after a non-null one yields a null indicator.
                if (block != lastBlock) {
                    blockItem = toItem(block);
                    lastSignal = null;
                    lastSignalItem = null;
                    lastBlock = block;
                }

                // map element to selectable item
                final SelectableBase selectable;
                // The first matching type wins, so a type that extends another listed type must
                // stay above it.
                if (obj instanceof PlainElement) {
                    selectable = new PlainItem();
                } else if (obj instanceof RouteElement) {
                    selectable = new RouteItem(((RouteElement)obj).getStart());
                } else if (obj instanceof SinkElement) {
                    selectable = new Sink();
                } else if (obj instanceof PointElement) {
                    selectable = new PointLayer();
                } else if (obj instanceof GroupElement) {
                    selectable = new GroupItem();
                } else if (obj instanceof ConditionalElement) {
                    selectable = new ConditionalItem();
                } else if (obj instanceof TrainTextElement) {
                    final TrainTextElement ddo = (TrainTextElement)obj;
                    selectable = new TrainElement(ddo.getText());
                } else if (obj instanceof FeedbackTextElement) {
                    final FeedbackTextElement is = (FeedbackTextElement)obj;
                    final BlockFeedbackItem l = new BlockFeedbackItem(is.getText());
                    l.setFeedback(is.getFeedback());
                    selectable = l;
                } else if (obj instanceof HandleElement) {
                    final HandleElement is = (HandleElement)obj;
                    final HandleLayer r = new HandleLayer(is.getSignalType());
                    r.setState(is.getState());
                    selectable = r;
                } else if (obj instanceof CombiSignalElement) {
                    final CombiSignalElement cs = (CombiSignalElement)obj;
                    final CombiSignalItem f = new CombiSignalItem(cs.getHomeType(), cs.getWarningType());
                    f.setHome(cs.getHome());
                    f.setWarning(cs.getWarning());
                    selectable = f;
                } else if (obj instanceof BlockTurnoutStepElement) {
                    // The cast to the general step type relies on BlockTurnoutStepElement being a
                    // TurnoutStepElement.
                    final TurnoutStepElement ps = (BlockTurnoutStepElement)obj;
                    final TurnoutType type = ps.getTurnoutType();
                    final BlockTurnoutItem sr = new BlockTurnoutItem(type, ps.getStep());
                    sr.setTurnout(ps.getTurnout());
                    selectable = sr;
                } else if (obj instanceof ControlElement) {
                    final ControlElement ss = (ControlElement)obj;
                    final ControlItem nb = new ControlItem();
                    nb.setTarget(ss.getSection());
                    selectable = nb;
                } else if (obj instanceof LockableElement) {
                    final LockableElement lb = (LockableElement)obj;
                    final LockableItem eb = new LockableItem();
                    eb.setLock(lb.getDecoupler());
                    selectable = eb;
                } else {
                    // Other block-linked elements produce no item and are dropped from the layer.
                    selectable = null;
                }
                item = selectable;

                // link direction and block indicator
                if (item instanceof BlockControl) {
                    selectable.setDirection(lc.getDirection());
                    selectable.setValue(blockItem);
                }
            } else if (obj instanceof LaneLinkElement) {
                final LaneLinkElement lc = (LaneLinkElement)obj;

                // get signal item for the linked lane element
                final LaneElement signal = lc.getLane();
                // This mirrors the block case. The signal item is rebuilt only when the lane
                // object changes, and the block cache is cleared so later block links start fresh.
                if (signal != lastSignal) {
                    lastSignalItem = toSignalItem(signal);
                    lastBlock = null;
                    blockItem = null;
                    lastSignal = signal;
                }

                // map element to selectable item
                final SelectableBase selectable;
                if (obj instanceof BlankElement) {
                    selectable = new BlankControl();
                } else if (obj instanceof ElevatorElement) {
                    selectable = new ElevatorStep(((ElevatorElement)obj).getStart());
                } else if (obj instanceof LaneStepElement) {
                    selectable = new LaneStep();
                } else if (obj instanceof SpeedElement) {
                    selectable = new SpeedControl();
                } else if (obj instanceof RoutingElement) {
                    selectable = new RoutingControl();
                } else if (obj instanceof CarElement) {
                    final CarElement dco = (CarElement)obj;
                    selectable = new CarControl(dco.getText());
                } else if (obj instanceof RefuelElement) {
                    final RefuelElement dis = (RefuelElement)obj;
                    final RefuelStep l = new RefuelStep(dis.getText());
                    l.setFeedback(dis.getFeedback());
                    selectable = l;
                } else if (obj instanceof LockElement) {
                    final LockElement bs = (LockElement)obj;
                    final LockControl r = new LockControl(bs.getSignalType());
                    r.setState(bs.getState());
                    selectable = r;
                } else if (obj instanceof LaneTurnoutStepElement) {
                    final TurnoutStepElement ps = (LaneTurnoutStepElement)obj;
                    final TurnoutType type = ps.getTurnoutType();
                    final ItemWriter lr = new ItemWriter(type, ps.getStep());
                    lr.setTurnout(ps.getTurnout());
                    selectable = lr;
                } else {
                    // Other lane-linked elements produce no item.
                    selectable = null;
                }
                item = selectable;

                // link direction and signal item
                if (item instanceof SignalControl) {
                    selectable.setDirection(lc.getDirection());
                    selectable.setValue(lastSignalItem);
                }
            } else if (obj instanceof RelayElement) {
                final RelayElement relay = (RelayElement)obj;
                final FilterTool ta = new FilterTool(relay.getRelayType());
                ta.setState(relay.getState());
                item = ta;
            } else if (obj instanceof LightElement) {
                final LightElement light = (LightElement)obj;
                final AnimatedTool qa = new AnimatedTool(light.getLightType());
                qa.setState(light.getState());
                item = qa;
            } else if (obj instanceof SoundElement) {
                final SoundElement sound = (SoundElement)obj;
                final ModeWidget lb = new ModeWidget(sound.getSoundKind());
                lb.setSound(sound.getSound());
                item = lb;
            } else if (obj instanceof ActionElement) {
                final ActionElement action = (ActionElement)obj;
                final SelectionPanel pa = new SelectionPanel();
                pa.setAction(action.getAction());
                item = pa;
            } else if (obj instanceof GridElement) {
                final GridElement grid = (GridElement)obj;
                // Within grid elements the first matching subtype decides the item, and elements
                // matching none are skipped.
                if (obj instanceof TextElement) {
                    final TextLabel wb;
                    final TextElement sv = (TextElement)obj;
                    item = wb = new TextLabel();
                    wb.setAlignment(sv.getHorizontalAlign(), sv.getVerticalAlign());
                    wb.setText(sv.getText());
                    wb.setFont(sv.getFont());
                    wb.setOrientation(sv.getOrientation());
                    wb.setColor(sv.getColor());
                } else if (obj instanceof PlatformElement) {
                    item = new PlatformLayer();
                } else if (obj instanceof BuildingElement) {
                    item = new BuildingStep();
                } else if (obj instanceof ImageElement) {
                    final ImageElement img = (ImageElement)obj;
                    final ImageItem aa;
                    item = aa = new ImageItem();
                    // Only images, crossings and transfer tables copy the element's direction
                    // here.
                    item.setDirection(img.getDirection());
                    aa.setKeepAspectRatio(img.isKeepAspectRatio());
                    aa.setImage(img.getImage());
                } else if (obj instanceof StationElement) {
                    final RouterWidget rb;
                    final StationElement stel = (StationElement)obj;
                    item = rb = new RouterWidget();
                    rb.setStation(stel.getStation());
                } else if (obj instanceof ClockElement) {
                    final ClockControl ba;
                    item = ba = new ClockControl();
                    // The clock comes from the renderer, not from the element.
                    ba.setClock(renderer.getClock());
                } else if (obj instanceof IntersectionElement) {
                    final SelectionItem da;
                    item = da = new SelectionItem();
                    da.setIntersection(((IntersectionElement)obj).getIntersection());
                } else if (obj instanceof CrossingElement) {
                    final CrossingElement crossing = (CrossingElement)obj;
                    final SwitchControl ea;
                    item = ea = new SwitchControl(crossing.getCrossingType());
                    item.setDirection(crossing.getDirection());
                    ea.setCrossing(crossing.getCrossing());
                } else if (obj instanceof BoosterElement) {
                    final BoosterStep x;
                    item = x = new BoosterStep();
                    x.setBooster(((BoosterElement)obj).getBooster());
                } else if (obj instanceof TurntableElement) {
                    final TurntableElement turntable = (TurntableElement)obj;
                    final TurntableConnectionStep xb;
                    item = xb = new TurntableConnectionStep(turntable.getTableDirection(), turntable.getOffset());
                    // The indicator is null when the turntable's element is neither a block group
                    // nor a turnout group.
                    xb.setIndicator(toItem(turntable.getElement()));
                    xb.setTurntable(turntable.getTurntable());
                    xb.setFeedback(turntable.getFeedback());
                } else if (obj instanceof TransferTableElement) {
                    final TransferTableElement transfer = (TransferTableElement)obj;
                    final TransferTableStep ub;
                    item = ub = new TransferTableStep(transfer.getTableDirection());
                    item.setDirection(transfer.getDirection());
                    ub.setIndicator(toItem(transfer.getElement()));
                    ub.setTransfer(transfer.getTransfer());
                    ub.setFeedback(transfer.getFeedback());
                } else {
                    // skip unknown object
                    item = null;
                }

                // for grid items, add size information
                if (item instanceof GridItem) {
                    ((GridItem)item).setGridSize(grid.getGridWidth(), grid.getGridHeight());
                }
            }

            // set common values and add to item list
            if (item != null) {
                // get selection index
                index = obj.getIndex();
                // A negative element index leaves the item's own index unchanged. ItemList.insert
                // only tries to merge an item whose index is exactly -1.
                if (index >= 0) item.setIndex(index);

                // set size
                item.setSize(obj.getWidth() * 21, obj.getHeight() * 21);

                // apply renderer
                item.accept(renderer);

                // add item
                items.insert(item);
            }
        }
        // A merged item replaced an existing entry, so the list can hold fewer items than the
        // layer had.
        return items;
    }

    /**
     * Comparator for sorting the items by y and then by x coordinate.
     */
    public static class DepthComparator implements Comparator<Item>, Serializable {

        @Override
        public int compare(final Item o1, final Item o2) {
            // Orders by ascending y, then ascending x. For example, (x 5, y 2) sorts before (x 1,
            // y 3), and (x 1, y 3) sorts before (x 4, y 3).
            final Rect loc1 = o1.getLocation();
            final Rect loc2 = o2.getLocation();
            final int y1 = loc1.y();
            final int y2 = loc2.y();
            if (y1 == y2) {
                // same y: sort from left to right
                return loc1.x() - loc2.x();
            } else {
                // different y: sort by ascending y
                return y1 - y2;
            }
        }
    }

}
