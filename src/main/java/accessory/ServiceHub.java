/*
 * Fixed bundle of the services and listeners that other parts of the program look up. The
 * constructor takes each of the twenty-one collaborators by position and stores it in a final
 * field. Each field has one getter, which returns the stored reference. There is no validation,
 * lazy creation or mutation, so what a getter returns is exactly what was passed in, including
 * null.
 */
package accessory;

import app.railway.control.AccessoryListener;
import app.railway.control.ClockSource;
import app.railway.control.CommunicationSource;
import app.railway.control.FileStore;
import app.railway.control.LocoEventListener;

public final class ServiceHub {
    /**
     * Store behind getAdapter. The field name differs from its type name, so look it up by type
     * when wiring.
     */
    private final FileStore adapter;
    private final CommunicationSource communicationSource;
    private final ClockSource clockSource;
    private final AccessoryListener accessoryListener;
    private final LocoEventListener locoEventListener;
    /**
     * From this field on, the types come from this package rather than from app.railway.control,
     * so they have no imports here.
     */
    private final BlockManagerListener blockManagerListener;
    /**
     * Same type as the owner that RouteStateMachine forwards feedback-selected states to through
     * removeTrain.
     */
    private final RouteTrackerListener routeTrackerListener;
    private final WiredListener wiredListener;
    private final BoosterListener boosterListener;
    private final TrackListener trackListener;
    private final TrackListener2 trackListener2;
    private final RouteHost routeHost;
    private final RouteHost2 routeHost2;
    private final RouteListener2 routeListener2;
    private final CarUpdateListener carUpdateListener;
    private final WagonObserver wagonObserver;
    private final RouteListener routeListener;
    /**
     * The field and getter name say vehicleListener2, but the declared type is TrackBlockHandler.
     */
    private final TrackBlockHandler vehicleListener2;
    /**
     * PlatformItems is also the item type parameter of the property holder that BaseRoute extends.
     */
    private final PlatformItems propertyConfig;
    /**
     * IntersectionList implements SignalListener2, so an intersection manager can be supplied in
     * this slot.
     */
    private final SignalListener2 signalListener2;
    private final ElementListener elementListener;

    /**
     * Arguments are positional, in an order that differs from the getter order. Because each
     * parameter has its own declared type, an argument in the wrong slot fails to compile unless
     * its type is assignable to the other one.
     */
    public ServiceHub(final FileStore adapter, final CommunicationSource communicationSource, final ClockSource clockSource, final AccessoryListener accessoryListener, final LocoEventListener locoEventListener, final BlockManagerListener blockManagerListener, final RouteTrackerListener routeTrackerListener, final WiredListener wiredListener, final BoosterListener boosterListener, final TrackListener trackListener, final TrackListener2 trackListener2, final RouteHost routeHost, final RouteHost2 routeHost2, final RouteListener2 routeListener2, final CarUpdateListener carUpdateListener, final WagonObserver wagonObserver, final RouteListener routeListener, final TrackBlockHandler vehicleListener2, final PlatformItems propertyConfig, final SignalListener2 signalListener2, final ElementListener elementListener) {
        super();
        this.adapter = adapter;
        this.communicationSource = communicationSource;
        this.clockSource = clockSource;
        this.accessoryListener = accessoryListener;
        this.locoEventListener = locoEventListener;
        this.blockManagerListener = blockManagerListener;
        this.routeTrackerListener = routeTrackerListener;
        this.wiredListener = wiredListener;
        this.boosterListener = boosterListener;
        this.trackListener = trackListener;
        this.trackListener2 = trackListener2;
        this.routeHost = routeHost;
        this.routeHost2 = routeHost2;
        this.routeListener2 = routeListener2;
        this.carUpdateListener = carUpdateListener;
        this.wagonObserver = wagonObserver;
        this.routeListener = routeListener;
        this.vehicleListener2 = vehicleListener2;
        this.propertyConfig = propertyConfig;
        this.signalListener2 = signalListener2;
        this.elementListener = elementListener;
    }

    /**
     * @return the routeTrackerListener
     */
    public RouteTrackerListener getRouteTrackerListener() {
        // Like every getter here, returns the constructor argument unchanged, with no null check.
        return routeTrackerListener;
    }

    /**
     * @return the trackListener
     */
    public TrackListener getTrackListener() {
        return trackListener;
    }

    /**
     * @return the boosterListener
     */
    public BoosterListener getBoosterListener() {
        return boosterListener;
    }

    /**
     * @return the vehicleListener2
     */
    public TrackBlockHandler getVehicleListener2() {
        // Returns the TrackBlockHandler stored under the vehicleListener2 name.
        return vehicleListener2;
    }

    /**
     * @return the propertyConfig
     */
    public PlatformItems getPropertyConfig() {
        return propertyConfig;
    }

    /**
     * @return the elementListener
     */
    public ElementListener getElementListener() {
        return elementListener;
    }

    /**
     * @return the blockManagerListener
     */
    public BlockManagerListener getBlockManagerListener() {
        return blockManagerListener;
    }

    /**
     * @return the clockSource
     */
    public ClockSource getClockSource() {
        return clockSource;
    }

    /**
     * @return the communicationSource
     */
    public CommunicationSource getCommunicationSource() {
        return communicationSource;
    }

    /**
     * @return the signalListener2
     */
    public SignalListener2 getSignalListener2() {
        // Returns the signal listener stored at construction, which may be an IntersectionList.
        return signalListener2;
    }

    /**
     * @return the routeListener
     */
    public RouteListener getRouteListener() {
        return routeListener;
    }

    /**
     * @return the routeHost
     */
    public RouteHost getRouteHost() {
        return routeHost;
    }

    /**
     * @return the routeHost2
     */
    public RouteHost2 getRouteHost2() {
        return routeHost2;
    }

    /**
     * @return the wagonObserver
     */
    public WagonObserver getWagonObserver() {
        return wagonObserver;
    }

    /**
     * @return the wiredListener
     */
    public WiredListener getWiredListener() {
        return wiredListener;
    }

    /**
     * @return the trackListener2
     */
    public TrackListener2 getTrackListener2() {
        return trackListener2;
    }

    /**
     * @return the adapter
     */
    public FileStore getAdapter() {
        return adapter;
    }

    /**
     * @return the locoEventListener
     */
    public LocoEventListener getLocoEventListener() {
        return locoEventListener;
    }

    /**
     * @return the accessoryListener
     */
    public AccessoryListener getAccessoryListener() {
        return accessoryListener;
    }

    /**
     * @return the routeListener2
     */
    public RouteListener2 getRouteListener2() {
        return routeListener2;
    }

    /**
     * @return the carUpdateListener
     */
    public CarUpdateListener getCarUpdateListener() {
        return carUpdateListener;
    }
}
