/*
 * Central interface of the layout control. It hands out the sub-managers and factories of the
 * running layout, takes settings through overloaded apply methods, and drives the lifecycle
 * through connect, start, stop, pause, resume, reset, shutdown and close. It also keeps a registry
 * of route event callbacks.
 */
package app.railway.control;

import app.discovery.PeerInfo;
import app.flow.path.RouteReserver;
import app.station.info.CapabilityListener;
import app.station.listeners.RouteEventCallback;
import app.station.listeners.LayoutListener;
import app.util.EnumBitSet;
import app.util.Status;

public interface LayoutController extends CapabilityListener {

    InterlockingService getRouteController();

    RailwayModel getPlan();

    void refresh();

    WagonManager getSwitches();

    SignalFactory getBlocks();

    ModelRepository getTurntable();

    /**
     * Each apply overload takes one kind of setting. The compiler picks the overload by the static
     * argument type, so a null argument has to be cast to choose one.
     */
    void apply(RouteSource model);

    void apply(LayoutListener listener);

    void apply(Scale listener);

    void apply(Gauge gauge);

    void apply(TrainSpeeds options);

    void apply(Status status);

    void apply(EnumBitSet<ControlOption2> holder);

    void apply(boolean active);

    /**
     * Kept separate from apply(LayoutListener); the two are distinct entry points and not
     * overloads of one another.
     */
    void applyUpdate(LayoutListener model);

    /**
     * Takes ControlOption flags, while apply takes ControlOption2 flags; the two bit sets hold
     * different enums.
     */
    void applyUpdates(EnumBitSet<ControlOption> holder);

    void setListeners(EnumBitSet<CarOption> options);

    boolean isRunning();

    void close();

    void connect();

    RouteSource getSignal();

    ElementBuilder getLayoutState();

    ItemManager getRouteState();

    TrackItemManager getSettings();

    ClockSource getTrackState();

    AccessoryFactory getTurnouts();

    TrackSectionFactory getSensors();

    TrainFactory getLocomotives();

    ItemFactory getCars();

    RouteReserver getRoutes2();

    AccessoryListener getBlockState();

    ElementRegistry getTimetable();

    AccessoryTable getLayoutModel();

    AccessoryIndex getConnections();

    PeerInfo getEvents();

    FileStore getSchedule2();

    ControlRole getOperations();

    Hub getBlockList();

    ComponentFactory getLaneList();

    LayoutBlockManager getCrossings();

    void onAttach();

    void shutdown();

    void reset();

    void start();

    void stop();

    void resume();

    void pause();

    /**
     * Registers a running route's layout listener (told changed(layout) when the layout closes).
     */
    void addRouteListener(RouteEventCallback listener);

    /**
     * Counterpart of addRouteListener; it removes a callback registered there.
     */
    void removeRouteListener(RouteEventCallback listener);

}
