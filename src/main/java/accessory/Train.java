/*
 * A train that reacts to its own property changes. firePropertyChanged sends TYPE, ROUTES,
 * PERMISSIONS and COMPOSITION changes to local handlers, then passes every key to the superclass.
 * A composition change moves the engine and wagon listener registrations to the new consist and
 * re-applies direction from the facing, trailing and sensor refs. When the lead locomotive
 * changes, it also flushes the distance scheduler, may re-apply position against the old lead, and
 * realigns the train's direction with the new lead. The package-private callbacks keep the
 * consist, filter, chain, gauge and name in line with removed or changed sessions, locomotives,
 * blocks, routes and types. dispose empties the consist, clears every handler registration and
 * triggers pending distance work.
 */
package accessory;

import app.railway.control.Block;
import app.railway.control.BlockReservation;
import app.railway.control.Car;
import app.railway.control.Direction;
import app.railway.control.IndexedTable;
import app.railway.control.ItemFilter;
import app.railway.control.ElementBuilder;
import app.railway.control.LayoutController;
import app.railway.control.Locomotive2;
import app.railway.control.PropertyKey2;
import app.railway.control.Segment;
import app.railway.control.Segment2;
import app.railway.control.Session;
import app.railway.control.SignalChain;
import app.railway.control.TrainTarget;
import app.railway.control.Vehicle;
import app.railway.control.Vehicle2;
import app.railway.control.Wagon;
import app.flow.path.RouteMessage;
import app.railway.control.Gauge;
import app.util.Comparisons;
import app.util.ImmutableList2;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Train extends AbstractVehicle {
    private static Logger logger = Logger.getLogger(Train.class.getName());
    private final IssueRegistry issues = new IssueRegistry(new TrainVehicleAdapter(this));
    private final EngineDispatcher engineDispatcher = new EngineDispatcher(new ElementEventAdapter(this));
    private final ListenerSet.ChangeCollector<Locomotive2> engineListener = new TrainLocoListener(this);
    private final ItemCallbackDispatch itemDispatch = new ItemCallbackDispatch(new ModelChangeForwarder(this));
    private final ListenerSet.ChangeCollector<Wagon> wagonListener = new VehicleListener(this);
    private final SectionRegistry sections = new SectionRegistry(new OwnerListener(this));
    private final SignalListenerAdapter signalListener = new SignalListenerAdapter(new TrainBlockListener(this));
    private final DistanceScheduler distanceScheduler = new DistanceScheduler(this);

    public Train(String name, String description, boolean discovered) {
        super(name, description, discovered);
    }

    private void changeComposition(TrainConsist before, TrainConsist after) {
        // The listener registrations follow the new consist before the refs and the lead are
        // examined.
        ListenerSet dispatcher = engineDispatcher;
        after.asEngineSeries();
        dispatcher.update(after, engineListener);
        itemDispatch.update(after.wagonView(), wagonListener);
        updateAfterComposition(after);
        LocomotiveItem oldLead = before.getLead();
        LocomotiveItem newLead = after.getLead();
        if (!Comparisons.equalObjects(oldLead, newLead)) {
            distanceScheduler.runPending();
            // Position is re-applied only when both consists are non-empty and the new lead is
            // either null or equal to the old consist's entry for its engine. Swapping the lead
            // between two engines already in the train qualifies; a lead engine from outside does
            // not.
            if (!before.isEmpty() && !after.isEmpty() &&
                    (newLead == null || newLead.equals(before.findLocomotive(newLead.getEngine()))))
                applyRoute(oldLead);
            if (newLead != null) {
                // A backward-facing lead reverses its engine's status. For example, a forward
                // engine status on a reversed lead gives backward, and the train's direction is
                // cleared to that value if it differs.
                Direction direction = newLead.getEngine().getStatus();
                if (!newLead.getDirection().isForward())
                    direction = direction.reverse();
                if (direction != getDirection())
                    clearDirection(direction);
            }
        }
        updateElements(after.getElements());
    }

    private void applyRoute(LocomotiveItem lead) {
        Block block = getReservation().getControl();
        if (block != null) {
            TrainTarget target = block.getState().getTrainOnBlock(this);
            if (target != null) {
                // NaN means the distance cannot be measured, and nothing is applied. Otherwise the
                // distance is scaled for this train and passed to the block inside a ScaledFilter.
                float distance = target.distanceOn(lead);
                if (!Float.isNaN(distance)) {
                    double scaled = TrainTarget.toDistance(this, distance);
                    block.isFlagged(new ScaledFilter(this, scaled));
                }
            }
        }
    }

    private void onPermissionsChanged(ItemFilter oldPermissions, ItemFilter newPermissions) {
        // Logs only when the signal listener reports that its registration changed.
        if (signalListener.update(newPermissions, null) && logger.isLoggable(Level.FINER))
            logger.finer("Blocks changed for train " + getName());
    }

    private void changeRoutes(SignalChain oldRoutes, SignalChain newRoutes) {
        sections.update(newRoutes, null);
    }

    private void changeType(Vehicle2 oldType, Vehicle2 newType) {
        issues.swap(oldType, newType);
    }

    private void updateElements(ImmutableList2<WagonInfo> elements) {
        for (WagonInfo element : elements) {
            // wagon refs (WagonRef) are VehicleRefs too: only locomotive refs pass
            if (element instanceof VehicleRef && ((VehicleRef<?>) element).getVehicle() instanceof Locomotive2) {
                @SuppressWarnings("unchecked")
                VehicleRef<Locomotive2> ref = (VehicleRef<Locomotive2>) element;
                Locomotive2 locomotive = ref.getVehicle();
                // A reversed locomotive is expected to have the train's direction, flipped when
                // its ref faces backward. A mismatched status is removed.
                if (locomotive.isReversed()) {
                    Direction direction = getDirection();
                    if (!ref.getDirection().isForward()) {
                        direction = direction.reverse();
                    }
                    if (direction != locomotive.getStatus()) {
                        locomotive.removeStatus(direction);
                    }
                }
            }
        }
    }

    private void updateAfterComposition(TrainConsist consist) {
        applyRef(consist.getFacingRef());
        applyRef(consist.getTrailingRef());
        applyRef(consist.getSensorRef());
    }

    private void resetHandlers() {
        sections.clearListeners();
        issues.clearListeners();
        engineDispatcher.clearListeners();
        itemDispatch.clearListeners();
        signalListener.clearListeners();
    }

    void onRouteRenamed(Segment2 segment, String description) {
        if (getName().equals(segment.getName()) && getDescription().equals(description)) {
            this.setDescription(segment.getDescription());
        }
    }

    @Override
    protected void firePropertyChanged(PropertyKey2 key, Object oldValue) {
        switch (key) {
            case TYPE:
                changeType((Vehicle2) oldValue, getType());
                break;
            case ROUTES:
                changeRoutes((SignalChain) oldValue, getChain());
                // A change of routes also resets the current route to RouteMessage.EMPTY.
                setRoute(RouteMessage.EMPTY);
                break;
            case PERMISSIONS:
                onPermissionsChanged((ItemFilter) oldValue, getFilter());
                break;
            case COMPOSITION:
                changeComposition((TrainConsist) oldValue, getConsist());
                break;
            default:
                break;
        }

        super.firePropertyChanged(key, oldValue);
    }

    void removeVehicle(Vehicle vehicle) {
        SignalChain routes = getChain();
        SignalChain updated = routes.remove(vehicle);
        // Compares by identity, so the chain is set only when remove returned a new object.
        if (routes != updated) {
            setChain(updated);
        }
    }

    void addWagon(Wagon wagon) {
        setConsist(getConsist().withoutWagon(wagon));
    }

    void applyRef(VehicleRef<?> ref) {
        // A null ref is ignored. A backward ref flips the vehicle's status before clearDirection.
        if (ref != null) {
            Direction direction = ref.getVehicle().getStatus();
            clearDirection(!ref.getDirection().isForward() ? direction.reverse() : direction);
        }
    }

    void onEngineChanged(Locomotive2 engine) {
        onSessionChanged(engine);
    }

    void onSpeedStep(Locomotive2 engine, int step) {
        Locomotive2 leadEngine = getConsist().getLeadLocomotive();
        // Speed steps from locomotives other than the lead are ignored. Without an owner, the
        // speed is applied through accepts. With one, it is pushed only when it differs from the
        // current speed.
        if (leadEngine == engine) {
            float speed = SpeedMathKt.getSpeedForStep(leadEngine, engine.getPriority());
            ElementBuilder listener = (ElementBuilder) owner;
            if (listener == null) {
                accepts(speed);
            } else if (getSpeed() != speed) {
                listener.setWeight(this, speed);
            }
        }
    }

    void onSessionAdded(Session session) {
        TrainConsist consist = getConsist();
        int index = consist.indexOf(session);
        // ++index also tests the last position. With size 3, index 0 or 2 matches and index 1 does
        // not. A session not in the consist (-1) becomes 0 and matches only when the consist is
        // empty.
        if (index == 0 || (++index == consist.size())) {
            applyRef(consist.getTrailingRef());
        }
    }

    protected void onDecoupleRequested(Session session, int index) {
        IndexedTable table = session.getFunctions();
        // A negative index offers every present function to a DecoupleListener. Otherwise only the
        // indexed function counts, when its speed-profile bit is set and its car name starts with
        // "decouple".
        if (index < 0) {
            table.forEachPresent(new DecoupleListener(this, session));
        } else if (session.getSpeedProfile().getBit(index)) {
            Car car = table.get(index);
            if (car != null && car.getName().startsWith("decouple")) {
                decouple(session, car);
            }
        }
    }

    final void decouple(Session session, Car car) {
        TrainConsist consist = getConsist();
        // A session that is not in this consist is ignored.
        int index = consist.indexOf(session);
        if (index < 0) {
            return;
        }
        Block block = getReservation().getControl();
        if (block != null) {
            String s = car.getName();
            if (s.equals("decouple")) {
                // Plain decoupler: split one element further when running forward
                if (getDirection().isForward()) {
                    index++;
                }
            } else {
                // ".front" splits behind backward-facing elements, other suffixes behind forward-facing ones
                Direction elementDirection = consist.getElements().get(index).getDirection();
                if (s.endsWith(".front") ? elementDirection.isBackward() : elementDirection.isForward()) {
                    index++;
                }
            }
            // The split point must lie strictly inside the consist. For example, with size 4 and
            // the session at 3, a forward plain "decouple" gives 4 and no split. With the session
            // at 1, it gives 2 and addAttachmentAt(this, 2).
            if (index > 0 && index < consist.size()) {
                block.addAttachmentAt(this, index);
            }
        }
    }

    void onGaugeChanged(Session session, Gauge gauge) {
        Gauge current = getGauge();
        // The session's gauge is adopted only when the train's gauge equals the given one and
        // differs from the session's, and every other vehicle ref already has the session's gauge.
        // Any mismatch returns early.
        if (current != gauge) return;
        Gauge sessionGauge = session.getGauge();
        if (current == sessionGauge) return;
        for (WagonInfo element : getConsist().getElements()) {
            if (element instanceof VehicleRef) {
                VehicleRef<?> ref = (VehicleRef<?>) element;
                if (ref.getVehicle() != session && ref.getGauge() != sessionGauge) return;
            }
        }
        setGauge(sessionGauge);
    }

    void onRouteRemoved(Segment2 segment, String s) {
        // The train takes the segment's name only when s is its current name and the layout has no
        // segment with the new name.
        if (!getName().equals(s)) {
            return;
        }
        String name = segment.getName();
        LayoutController layout = getOwner2();
        if (layout != null) {
            Segment existing = layout.getLayoutState().getByName(name);
            if (existing != null) {
                return;
            }
        }
        setName(name);
    }

    void onBlockRemoved(Block block) {
        setFilter(getFilter().without(block));
    }

    void onLocomotiveRemoved(Locomotive2 engine) {
        setConsist(getConsist().withoutLocomotive(engine));
    }

    void onTypeRemoved(Vehicle2 type) {
        if (getType() == type) {
            setVehicle(null);
        }
    }

    void onSessionRemoved(Session session) {
        TrainConsist consist = getConsist();
        int index = consist.indexOf(session);
        if (index == 0 || index + 1 == consist.size()) {
            applyRef(consist.getSensorRef());
        }
    }

    @Override
    protected void onBlockChanged(BlockReservation reservation) {
        // Pending distance work is flushed only when the reservation's control block is different.
        if (getReservation().getControl() != reservation.getControl()) {
            distanceScheduler.runPending();
        }
    }

    void onSessionChanged(Session session) {
        applyRef(getConsist().getFacingRef());
    }

    @Override
    public void dispose() {
        // The consist is emptied first, then the handler registrations are cleared, then pending
        // distance work is triggered before the superclass disposes.
        setConsist(TrainConsist.EMPTY);
        resetHandlers();
        distanceScheduler.triggerPending();
        super.dispose();
    }

    @Override
    protected void onDirectionChanged(Direction direction) {
        distanceScheduler.runPending();
    }

    /**
     * Returns the distance scheduler of this train.
     *
     * @return The distance scheduler.
     */
    public DistanceScheduler getInhibitor() {
        return distanceScheduler;
    }
}
