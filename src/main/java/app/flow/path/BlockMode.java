package app.flow.path;

import app.railway.control.ControlOption2;
import app.railway.control.DirectionChange;
import app.railway.control.RouteType2;
import app.railway.control.Segment;
import app.railway.control.Vehicle;

/**
 * Mode in which a route controller moves a train through blocks.
 */
public abstract class BlockMode {

    protected final TrainRouteController controller;

    /**
     * Volatile, so a start marked on one thread is seen by isStarted on others. It is never reset.
     */
    private volatile boolean started;

    /**
     * Set by finish and cancel; the controller then adds no further link.
     */
    private volatile boolean finishing;

    protected BlockMode(TrainRouteController controller) {
        this.controller = controller;
    }
    
    /**
     * Without a vehicle, the plain mode is used; otherwise the mode is bound to that vehicle.
     */
    public static BlockMode create(TrainRouteController controller, Vehicle section) {
        return section == null ? new ToggleRouter(controller) : new StopRouter(controller, section);
    }

    /**
     * Finds the path node for the given train.
     *
     * @param cb the train
     * @return the node
     */
    public abstract PathNode findNode(Segment cb);

    /**
     * Finds the reverse path node for the given train.
     *
     * @param pb the train
     * @return the node
     */
    public abstract PathNode findReverseNode(Segment pb);

    /**
     * Marks the mode as started.
     */
    public void markStarted() {
        started = true;
    }

    /**
     * Overridable defaults: dependent recording, zero delay, weight 1 and the default policy.
     */
    public DirectionChange getRecordMode() {
        return DirectionChange.DEPENDENT;
    }

    public int getDelay() {
        return 0;
    }

    public int getWeight() {
        return 1;
    }

    public RouteType2 getPolicy() {
        return RouteType2.DEFAULT;
    }

    public final boolean isStarted() {
        return started;
    }

    /**
     * The first link of the route; from then on the mode counts as started.
     */
    public PathNode createFirstLink(Segment train) {
        // The first link is searched over all routes from the train's control block, which is
        // findReverseNode (movement point from the start); StopRouter's findNode reads the pending
        // routes, still null before the first link.
        PathNode node = findReverseNode(train);
        markStarted();
        return node;
    }

    public PathNode nextLink(Segment train) {
        return findNode(train);
    }

    /**
     * Lets the route end after its current part (update tells the mode so).
     */
    public void finish() {
        finishing = true;
        update();
    }

    public void cancel() {
        finishing = true;
    }

    public final boolean isFinishing() {
        return finishing;
    }

    public abstract void update();

    public boolean isAlwaysSetAccessory() {
        return controller.isAllowed(ControlOption2.SET_ACCESSORY_ALWAYS);
    }
}
