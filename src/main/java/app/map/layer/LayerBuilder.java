/*
 * Turns the map items of one layer into an ItemList of drawable tiles. build walks the layer once
 * and picks a tile class from the runtime type of each map item. It links the tile to its model
 * object, then sets the tile's index, cell position and renderer before inserting it. Track and
 * road items share cached indicator objects: neighbouring track items on one block share a block
 * indicator, and neighbouring road items on one lane element share a signal item. Building a new
 * entry in either cache clears the other. The list's final order comes from ItemList.insert, not
 * from the layer's order.
 */
package app.map.layer;

import app.map.item.GridItem;
import app.map.item.ImageItem;
import app.util.ImmutableList2;
import app.util.ImmutableSet;
import app.map.item.ActionItem;
import app.map.item.StraightRoadItem;
import app.map.item.BlockGroup;
import app.map.item.RoutedItem;
import app.map.item.TrackTurnoutItem;
import app.map.item.BoosterItem;
import app.map.item.BuildingItem;
import app.map.item.LaneItem;
import app.map.item.ClockItem;
import app.map.item.DirectionItemLegacy;
import app.map.item.TrackSectionItem;
import app.map.item.CrossingItem;
import app.map.item.CurveItem;
import app.map.item.FeedbackTrackItem;
import app.map.item.LinkTrackItem;
import app.map.item.SignalTrackItem;
import app.map.item.IntersectionItem;
import app.map.item.LaneElement;
import app.map.item.LaneGroup;
import app.map.item.RoadDirectedItem;
import app.map.item.DirectionItem;
import app.map.item.RoadTurnoutItem;
import app.map.item.LightItem;
import app.map.item.SignalRoadItem;
import app.map.item.DecouplerItem;
import app.map.item.MapItem;
import app.map.item.Placeable;
import app.map.item.StraightTrackItem;
import app.map.item.PlatformItem;
import app.map.item.FeedbackRoadItem;
import app.map.item.RelayItem;
import app.map.item.PlaceableCurveItem;
import app.map.item.LinkRoadItem;
import app.map.item.BufferItem;
import app.map.item.SoundItem;
import app.map.item.SpeedItem;
import app.map.item.StationItem;
import app.map.item.TextItem;
import app.map.item.BlockItem;
import app.map.item.TransferTableItem;
import app.map.item.TurnoutGroup;
import app.map.item.TurnoutItemBase;
import app.map.item.TurntableItem;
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
    private static final ShapedItem toItem(final Placeable block) {
        // Creates a new indicator on every call. build calls it only when the linked block object
        // changes, but turntable and transfer table tiles call it for their own element, so they
        // never share the cached indicator.
        if (block instanceof BlockGroup) {
            final Block model = ((BlockGroup)block).getBlockModel();
            return new BlockHolder(model);
        } else if (block instanceof TurnoutGroup) {
            final TurnoutGroup group = (TurnoutGroup)block;
            // A turnout group is shown as its turnout together with the state set the group
            // reports.
            final TrackElement turnout = group.getTurnout();
            final ImmutableSet<TurnoutState> states = group.getStates();
            return new ListedStep(turnout, states);
        } else {
            // Any other source, including null, yields null, and the tiles linked to it get a null
            // block indicator.
            return null;
        }
    }

    /**
     * Get a signal item for the given lane element.
     * @param signal the lane element
     * @return the signal item, or null if the element is not supported
     */
    private static final CellKind toSignalItem(final LaneElement signal) {
        // Same dispatch as toItem, but for road lane elements. A lane group becomes a LaneHolder
        // around its lane model, and a turnout group becomes a ControlBoard built from the same
        // turnout and state set that toItem would give a ListedStep.
        if (signal instanceof LaneGroup) {
            final Target trackSignal = ((LaneGroup)signal).getLaneModel();
            return new LaneHolder(trackSignal);
        } else if (signal instanceof TurnoutGroup) {
            final TurnoutGroup group = (TurnoutGroup)signal;
            final TrackElement turnout = group.getTurnout();
            final ImmutableSet<TurnoutState> states = group.getStates();
            return new ControlBoard(turnout, states);
        } else {
            // Null or unsupported elements give null, which road tiles then receive as their
            // signal item.
            return null;
        }
    }

    /**
     * Create an item list from the map items of a layer.
     * @param renderer the renderer applied to each item
     * @param layer the map items of the layer
     * @return the item list, sorted by index and depth
     */
    public static ItemList build(final LayerRenderer renderer, final ImmutableList2<MapItem> layer) {
        // Holds the layer of the current map item; only values of zero or more reach the tile.
        int index;
        final ItemList items = new ItemList();
        // These four caches hold the last block and lane element seen and the indicator built for
        // each. Example: for track items on block X, then X, then a road item on element S, then a
        // track item on X again, toItem runs twice for X because the road item cleared lastBlock.
        Placeable lastBlock = null;
        LaneElement lastSignal = null;
        CellKind lastSignalItem = null;
        ShapedItem blockItem = null;
        // Order matters beyond the caches, because ItemList.insert may merge an item without an
        // index into the topmost item at its centre. A later map item can therefore replace an
        // earlier tile.
        for (final Iterator<MapItem> it = layer.iterator(); it.hasNext(); ) {
            final MapItem obj = it.next();

            // determine item
            BaseTile item = null;
            // Track elements linked to a block source; the concrete subtype is tested below.
            if (obj instanceof RoutedItem) {
                final RoutedItem lc = (RoutedItem)obj;

                // get block indicator for the linked block
                final Placeable block = lc.getElement();
                // Compared by reference, so a new indicator is built only when the block object
                // changes. The road cache is dropped at the same time, so the next road item
                // builds its own signal item.
                if (block != lastBlock) {
                    blockItem = toItem(block);
                    lastSignal = null;
                    lastSignalItem = null;
                    lastBlock = block;
                }

                // map element to selectable item
                final SelectableBase selectable;
                // The first matching test wins, so the order of these tests matters if one listed
                // type extends another. Unlisted types leave selectable null, and the map item is
                // skipped further down.
                if (obj instanceof StraightTrackItem) {
                    selectable = new PlainItem();
                } else if (obj instanceof PlaceableCurveItem) {
                    selectable = new RouteItem(((PlaceableCurveItem)obj).getStart());
                } else if (obj instanceof BufferItem) {
                    selectable = new BlockTile();
                } else if (obj instanceof app.map.item.RouteItem) {
                    selectable = new PointLayer();
                } else if (obj instanceof LinkTrackItem) {
                    selectable = new GroupItem();
                } else if (obj instanceof DirectionItemLegacy) {
                    selectable = new ConditionalItem();
                } else if (obj instanceof BlockItem) {
                    final BlockItem ddo = (BlockItem)obj;
                    selectable = new TrainElement(ddo.getText());
                } else if (obj instanceof FeedbackTrackItem) {
                    final FeedbackTrackItem is = (FeedbackTrackItem)obj;
                    final RollingStockInfo l = new RollingStockInfo(is.getText());
                    l.setHelper(is.getFeedback());
                    selectable = l;
                } else if (obj instanceof SignalTrackItem) {
                    final SignalTrackItem is = (SignalTrackItem)obj;
                    // The signal type is fixed at construction; the signal state is linked
                    // afterwards through setNode.
                    final HandleLayer r = new HandleLayer(is.getSignalType());
                    r.setNode(is.getState());
                    selectable = r;
                } else if (obj instanceof app.map.item.CombiSignalItem) {
                    // Fully qualified because this package has its own CombiSignalItem, the tile
                    // built next, which takes both signal types and then both signals.
                    final app.map.item.CombiSignalItem cs = (app.map.item.CombiSignalItem)obj;
                    final CombiSignalItem f = new CombiSignalItem(cs.getHomeType(), cs.getWarningType());
                    f.setHomeSignal(cs.getHome());
                    f.setWarningSignal(cs.getWarning());
                    selectable = f;
                } else if (obj instanceof TrackTurnoutItem) {
                    // The cast to the general step type relies on TrackTurnoutItem being a
                    // TurnoutItemBase<?>.
                    final TurnoutItemBase<?> ps = (TrackTurnoutItem)obj;
                    final TurnoutType type = ps.getTurnoutType();
                    final SegmentStep sr = new SegmentStep(type, ps.getStep());
                    sr.setTurnout(ps.getTurnout());
                    selectable = sr;
                } else if (obj instanceof TrackSectionItem) {
                    final TrackSectionItem ss = (TrackSectionItem)obj;
                    // setTarget registers the tile's listener on the section. close removes it
                    // again, and so does the section reporting disposal, through ResultDispatch
                    // and release.
                    final ControlItem nb = new ControlItem();
                    nb.setTarget(ss.getSection());
                    selectable = nb;
                } else if (obj instanceof DecouplerItem) {
                    final DecouplerItem lb = (DecouplerItem)obj;
                    final LockableItem eb = new LockableItem();
                    eb.setLock(lb.getDecoupler());
                    selectable = eb;
                } else {
                    // A null tile fails the SelectorItem test below and the null check in the
                    // common step.
                    selectable = null;
                }
                item = selectable;

                // link direction and block indicator
                if (item instanceof SelectorItem) {
                    // Only tiles implementing SelectorItem receive the direction and the cached
                    // block indicator. Tiles in a run on the same block all hold the same
                    // indicator object.
                    selectable.setLocation(lc.getDirection());
                    selectable.setValue(blockItem);
                }
            } else if (obj instanceof RoadDirectedItem) {
                final RoadDirectedItem lc = (RoadDirectedItem)obj;

                // get signal item for the linked lane element
                final LaneElement signal = lc.getElement();
                // Mirror of the track cache: a changed lane element rebuilds the signal item and
                // clears the block cache.
                if (signal != lastSignal) {
                    lastSignalItem = toSignalItem(signal);
                    lastBlock = null;
                    blockItem = null;
                    lastSignal = signal;
                }

                // map element to selectable item
                final SelectableBase selectable;
                // Same rule as for track items: the first matching type wins, and unknown types
                // leave null.
                if (obj instanceof StraightRoadItem) {
                    selectable = new BlankControl();
                } else if (obj instanceof CurveItem) {
                    selectable = new ElevatorStep(((CurveItem)obj).getStart());
                } else if (obj instanceof DirectionItem) {
                    selectable = new LaneStep();
                } else if (obj instanceof SpeedItem) {
                    selectable = new SpeedControl();
                } else if (obj instanceof LinkRoadItem) {
                    selectable = new RoutingControl();
                } else if (obj instanceof LaneItem) {
                    final LaneItem dco = (LaneItem)obj;
                    selectable = new CarControl(dco.getText());
                } else if (obj instanceof FeedbackRoadItem) {
                    final FeedbackRoadItem dis = (FeedbackRoadItem)obj;
                    final RefuelStep l = new RefuelStep(dis.getText());
                    l.setHelper(dis.getFeedback());
                    selectable = l;
                } else if (obj instanceof SignalRoadItem) {
                    final SignalRoadItem bs = (SignalRoadItem)obj;
                    final LockControl r = new LockControl(bs.getSignalType());
                    r.setNode(bs.getState());
                    selectable = r;
                } else if (obj instanceof RoadTurnoutItem) {
                    // Seen as TurnoutItemBase<?> to read type, step and turnout, as for track
                    // turnouts, but the tile here is an ItemWriter.
                    final TurnoutItemBase<?> ps = (RoadTurnoutItem)obj;
                    final TurnoutType type = ps.getTurnoutType();
                    final ItemWriter lr = new ItemWriter(type, ps.getStep());
                    lr.setTurnout(ps.getTurnout());
                    selectable = lr;
                } else {
                    selectable = null;
                }
                item = selectable;

                // link direction and signal item
                if (item instanceof ActionStep) {
                    // On the road side the test is ActionStep, not SelectorItem, so only tiles of
                    // that type get the direction and the signal item.
                    selectable.setLocation(lc.getDirection());
                    selectable.setValue(lastSignalItem);
                }
            } else if (obj instanceof RelayItem) {
                // Relay, light, sound and action items take no block or signal indicator. Each
                // tile is built from its type, if it has one, and then given its model object.
                final RelayItem relay = (RelayItem)obj;
                final FilterTool ta = new FilterTool(relay.getRelayType());
                ta.setTarget(relay.getState());
                item = ta;
            } else if (obj instanceof LightItem) {
                final LightItem light = (LightItem)obj;
                final AnimatedTool qa = new AnimatedTool(light.getLightType());
                qa.setTarget(light.getState());
                item = qa;
            } else if (obj instanceof SoundItem) {
                final SoundItem sound = (SoundItem)obj;
                final ModeWidget lb = new ModeWidget(sound.getKind2());
                lb.setNode(sound.getSound());
                item = lb;
            } else if (obj instanceof ActionItem) {
                final ActionItem action = (ActionItem)obj;
                final SelectionPanel pa = new SelectionPanel();
                pa.setSelected(action.getAction());
                item = pa;
            } else if (obj instanceof GridItem) {
                final GridItem grid = (GridItem)obj;
                if (obj instanceof TextItem) {
                    final TextLabel wb;
                    final TextItem sv = (TextItem)obj;
                    // Alignment, text, font, orientation and colour are passed from the map item
                    // to the new text tile one by one.
                    item = wb = new TextLabel();
                    wb.setAlignment(sv.getHorizontalAlign(), sv.getVerticalAlign());
                    wb.setText(sv.getText());
                    wb.setFont(sv.getFont());
                    wb.setOrientation(sv.getDirection());
                    wb.setColor(sv.getColor());
                } else if (obj instanceof PlatformItem) {
                    item = new PlatformLayer();
                } else if (obj instanceof BuildingItem) {
                    item = new BuildingStep();
                } else if (obj instanceof ImageItem) {
                    final ImageItem img = (ImageItem)obj;
                    final ImagePanel aa;
                    item = aa = new ImagePanel();
                    item.setLocation(img.getDirection());
                    aa.setVisible(img.isKeepAspectRatio());
                    aa.setItem(img.getImage());
                } else if (obj instanceof StationItem) {
                    final ValueWidget rb;
                    final StationItem stel = (StationItem)obj;
                    item = rb = new ValueWidget();
                    rb.setValue(stel.getStation());
                } else if (obj instanceof ClockItem) {
                    final ClockControl ba;
                    item = ba = new ClockControl();
                    // The clock tile takes its clock from the renderer, not from the map item.
                    ba.setTurnout(renderer.getClock());
                } else if (obj instanceof IntersectionItem) {
                    final SelectionItem da;
                    item = da = new SelectionItem();
                    da.setItem(((IntersectionItem)obj).getIntersection());
                } else if (obj instanceof CrossingItem) {
                    final CrossingItem crossing = (CrossingItem)obj;
                    final SwitchControl ea;
                    item = ea = new SwitchControl(crossing.getCrossingType());
                    item.setLocation(crossing.getLocation());
                    ea.setTurnout(crossing.getCrossing());
                } else if (obj instanceof BoosterItem) {
                    final BoosterStep x;
                    item = x = new BoosterStep();
                    x.setBlock(((BoosterItem)obj).getBooster());
                } else if (obj instanceof TurntableItem) {
                    final TurntableItem turntable = (TurntableItem)obj;
                    final TurntableConnectionStep xb;
                    // Gets its own indicator from toItem, outside the track cache, and is then
                    // linked to the turntable and its feedback.
                    item = xb = new TurntableConnectionStep(turntable.getDirection(), turntable.getOffset());
                    xb.setValue(toItem(turntable.getElement()));
                    xb.setTurntable(turntable.getTurntable());
                    xb.assignBlock(turntable.getFeedback());
                } else if (obj instanceof TransferTableItem) {
                    final TransferTableItem transfer = (TransferTableItem)obj;
                    final TransferTableStep ub;
                    item = ub = new TransferTableStep(transfer.getDirection());
                    item.setLocation(transfer.getLocation());
                    ub.setValue(toItem(transfer.getElement()));
                    ub.setAccessory(transfer.getTransfer());
                    ub.assignBlock(transfer.getFeedback());
                } else {
                    // skip unknown object
                    item = null;
                }

                // for grid items, add size information
                if (item instanceof SizedTarget) {
                    // setSize2 receives the grid width and height as given, unscaled, while the
                    // common step below multiplies column and row by 21.
                    item.setSize2(grid.getGridWidth(), grid.getGridHeight());
                }
            }

            // set common values and add to item list
            if (item != null) {
                // get selection index
                index = obj.getLayer();
                // A negative layer leaves the tile's index untouched. ItemList.insert tries a
                // merge only when the index is -1 and otherwise adds the item in order, so the
                // index must be set before insertion. For example, layer 2 gives index 2 and a
                // plain add. Column 3, row 2 gives a position of 63 by 42.
                if (index >= 0) item.setIndex(index);

                // set size
                // setSize moves the tile to its cell (21 pixels a cell).
                item.setSize(obj.getColumn() * 21, obj.getRow() * 21);

                // apply renderer
                item.accept(renderer);

                // add item
                items.insert(item);
            }
        }
        // The list runs from first to last in the order ListNode.insert builds: effective index
        // first, then depth.
        return items;
    }

    /**
     * Comparator for sorting the items by y and then by x coordinate.
     */
    public static class DepthComparator implements Comparator<Item>, Serializable {

        /**
         * Orders by top edge, then left edge. Tops 42 and 21 return 21, so o2 sorts first. Equal
         * tops compare the left edges, so lefts 21 and 63 return -42.
         */
        @Override
        public int compare(final Item o1, final Item o2) {
            final Rect loc1 = o1.getLocation();
            final Rect loc2 = o2.getLocation();
            final int y1 = loc1.getTop();
            final int y2 = loc2.getTop();
            if (y1 == y2) {
                // same y: sort from left to right
                return loc1.getLeft() - loc2.getLeft();
            } else {
                // different y: sort by ascending y
                return y1 - y2;
            }
        }
    }

}
