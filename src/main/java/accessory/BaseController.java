/*
 * Abstract layout controller that builds most of its collaborators once in the constructor from
 * the ServiceHub that a subclass returns from createFactory. It then exposes them through final
 * getters and forwards the bulk operations reset, pause and close to them. Setting changes take
 * one of two paths. The public apply overloads send the value to the dispatcher of the
 * ClientConnection from getLayout when there is one. Otherwise they call the matching applyX
 * method, which stores the value in the session and pushes it to any InfoServer clients. Power and
 * connect requests become tasks on a short-lived scheduled pool, one task per active interface.
 */
package accessory;

import app.control.ConnectionListener;
import app.control.ControlInterface;
import app.control.DisplayType;
import app.control.PowerState;
import app.flow.path.RouteReserver;
import app.railway.control.AccessoryListener;
import app.railway.control.CarOption;
import app.railway.control.ClockSource;
import app.railway.control.CommunicationSource;
import app.railway.control.ControlOption;
import app.railway.control.ControlOption2;
import app.railway.control.ControlRole;
import app.railway.control.EventDispatcher;
import app.railway.control.FileStore;
import app.railway.control.Hub;
import app.railway.control.LayoutController;
import app.railway.control.LayoutSession;
import app.railway.control.LocoEventListener;
import app.railway.control.MessageSink;
import app.railway.control.Route;
import app.railway.control.RouteSource;
import app.adapter.MessageCategory;
import app.adapter.MessageSubtype;
import app.station.info.DefaultCapabilities;
import app.station.info.Capabilities;
import app.station.listeners.RouteEventCallback;
import app.station.listeners.StateListener;
import app.station.listeners.LayoutListener;
import app.railway.control.Gauge;
import app.railway.control.Scale;
import app.railway.control.TrainSpeeds;
import app.util.Beeper;
import app.util.EnumBitSet;
import app.util.Messages;
import app.util.SynchronizedList;
import app.util.Status;
import app.util.Values;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import app.thread.NamedThreadFactory;

/**
 * Diese Klasse verwaltet die Elemente eines Modell-Eisenbahn-Layouts
 */
public abstract class BaseController implements LayoutController, TaskHost {

  /**
   * Shared logger: apply(Status) logs at info level and reportMessage logs at severe.
   */
  static Logger LOG = Logger.getLogger(BaseController.class.getName());
  /**
   * Milliseconds between successive interface connects in connect(), read from the connect.delay
   * system property, with 500 passed to Values.parseInt as the default.
   */
  private static final int connectDelay = Values.parseInt(System.getProperty("connect.delay"),
      500);
  /**
   * Layout listeners added by apply(LayoutListener) and removed by applyUpdate; every notify
   * method hands this list to an ElementBinding that EventDispatcher executes.
   */
  private final SynchronizedList<LayoutListener> listeners = SynchronizedList.empty();
  /**
   * The layout state listeners of running routes (addRouteListener); told when the controller closes.
   */
  private final SynchronizedList<StateListener> stateListeners = SynchronizedList.empty();
  /**
   * Holds the RouteSource set by apply(RouteSource) and read by getSignal; while it is null,
   * apply(Status) and reportMessage only log.
   */
  private AtomicReference<RouteSource> callback = new AtomicReference<RouteSource>();
  private AtomicBoolean active = new AtomicBoolean();
  /**
   * Pause flag written only by applyPaused, whose getAndSet detects real changes; isRunning
   * returns this value.
   */
  private AtomicBoolean paused = new AtomicBoolean();

  private final ControlRole role;
  private final LayoutSession session;
  private final RouteReserver reserver;
  private final FileStore fileStore;
  private final CommunicationSource commSource;
  private final ClockSource clock;
  private final AccessoryListener accessoryListener;
  protected final LocoEventListener locoListener;
  protected final BlockManagerListener blockListener;
  protected final RouteTrackerListener routeTrackerListener;
  protected final BoosterListener boosterListener;
  protected final TrackListener trackListener;
  protected final WiredListener wiredListener;
  protected final CarUpdateListener carUpdateListener;
  protected final WagonObserver wagonObserver;
  protected final RouteHost2 routeHost2;
  protected final TrackListener2 trackListener2;
  protected final RouteListener2 routeListener2;
  protected final RouteHost routeHost;
  protected final TrackBlockHandler vehicleListener;
  protected final RouteListener routeListener;
  protected final SignalListener2 signalListener;
  protected final PlatformItems auxiliaryListener;
  protected final ElementListener elementListener;

  /**
   * Erzeugt ein neues {@code Controller}-Objekt. 
   * 
   * @param role - the control role
   */
  public BaseController(ControlRole role) {
    super();
    this.role = role;
    // The session is built with 2 when role.isNone() is true and with 1 otherwise; the reserver on
    // the next line wraps this session, so it must already exist.
    this.session = new ControlContext(role.isNone() ? 2 : 1);
    this.reserver = new RouteReserver(session);
    // createFactory is an abstract method called from inside this constructor, so the subclass
    // implementation runs before that subclass's own field initialisers; it may rely only on its
    // arguments and on static state.
    final ServiceHub factory = createFactory();
    this.fileStore = factory.getAdapter();
    this.commSource = factory.getCommunicationSource();
    this.clock = factory.getClockSource();
    this.accessoryListener = factory.getAccessoryListener();
    this.locoListener = factory.getLocoEventListener();
    this.blockListener = factory.getBlockManagerListener();
    this.routeTrackerListener = factory.getRouteTrackerListener();
    this.boosterListener = factory.getBoosterListener();
    this.trackListener = factory.getTrackListener();
    this.wiredListener = factory.getWiredListener();
    this.carUpdateListener = factory.getCarUpdateListener();
    this.wagonObserver = factory.getWagonObserver();
    this.routeHost2 = factory.getRouteHost2();
    this.trackListener2 = factory.getTrackListener2();
    this.routeListener2 = factory.getRouteListener2();
    this.routeHost = factory.getRouteHost();
    this.vehicleListener = factory.getVehicleListener2();
    this.routeListener = factory.getRouteListener();
    this.signalListener = factory.getSignalListener2();
    this.auxiliaryListener = factory.getPropertyConfig();
    this.elementListener = factory.getElementListener();
    // This must stay last: onCapabilities reads role and most listener fields, which are only
    // assigned above.
    onCapabilities(DefaultCapabilities.getInstance());
  }
  
  /**
   * Clears the seventeen listener and host objects through their getters; the getter names do not
   * match the fields, e.g. getPlan is locoListener and getTurntable is blockListener. fileStore,
   * commSource, clock, accessoryListener, the session and the reserver are left untouched.
   */
  @Override
  public void reset() {
    getConnections().clear();
    getLayoutState().clear();
    getLocomotives().clear();
    getSensors().clear();
    getSwitches().clear();
    getTurnouts().clear();
    getSettings().clear();
    getCars().clear();
    getRouteState().clear();
    getCrossings().clear();
    getBlocks().clear();
    getLaneList().clear();
    getTimetable().clear();
    getLayoutModel().clear();
    getRouteController().clear();
    getTurntable().clear();
    getPlan().clear();
  }

  @Override
  public void start() {
    // Starting sends PowerState.GO to each interface that is on and engaged, through
    // setPowerState.
    setPowerState(PowerState.GO);
  }

  @Override
  public final RouteTrackerListener getRouteController() {
    return routeTrackerListener;
  }
  
  @Override
  public final LocoEventListener getPlan() {
    return locoListener;
  }

  @Override
  public void refresh() {
    // refresh sends PowerState.OFFLINE to the interfaces; it does not reload any state.
    setPowerState(PowerState.OFFLINE);
  }

  @Override
  public final WagonObserver getSwitches() {
    return wagonObserver;
  }
  
  @Override
  public final SignalListener2 getBlocks() {
    return signalListener;
  }

  @Override
  public final BlockManagerListener getTurntable() {
    return blockListener;
  }
  
  /**
   * Erstellt ein Factory.
   * 
   * @return the service factory
   */
  protected abstract ServiceHub createFactory();

  public final CommunicationSource getSettingsHolder() {
    return commSource;
  }

  public final boolean isActive() {
    return active.get();
  }

  public void notifyListeners() {
    EventDispatcher.execute(new ElementBinding(this, listeners));
  }
  
  /**
   * close calls this as its final step, so the route state listeners are told only after the
   * collaborators and the session are closed.
   */
  public void notifyStateBinders() {
    EventDispatcher.execute(new StateBinder(this, stateListeners));
  }

  /**
   * The callback goes into stateListeners, the list that notifyStateBinders passes to StateBinder.
   */
  @Override
  public void addRouteListener(RouteEventCallback listener) {
    stateListeners.add(listener);
  }

  @Override
  public void removeRouteListener(RouteEventCallback listener) {
    stateListeners.remove(listener);
  }

  public void notifyItemVisitors() {
    EventDispatcher.execute(new ElementBinding(this, listeners)); // each LayoutListener's onUpdate
  }

  /**
   * Does exactly what notifyListeners and notifyItemVisitors do; notifyReleased just calls it.
   */
  public void notifyReleaseVisitors() {
    EventDispatcher.execute(new ElementBinding(this, listeners)); // each LayoutListener's onUpdate
  }

  public void notifyReleased() {
    notifyReleaseVisitors();
  }

  @Override
  public final LayoutController getRoutes() {
    return this;
  }

  /**
   * Applies a setting by type, and the object must match the case (Scale, Gauge, TrainSpeeds or an
   * EnumBitSet of the named option enum). A wrong class throws ClassCastException at the cast, and
   * the EnumBitSet casts are unchecked. Unlisted types are ignored. It calls the local applyX
   * methods directly, so the value is stored and broadcast to InfoServer clients, never sent to a
   * ClientConnection.
   */
  public void applySetting(DisplayType setting, Object object) {
    switch (setting) {
      case SCALE:
        applyScale((Scale) object);
        break;
      case GAUGE:
        applyGauge((Gauge) object);
        break;
      case OPTIONS:
        applyOptions((EnumBitSet<ControlOption2>) object);
        break;
      case TRAIN_OPTIONS:
        applyTrainOptions((EnumBitSet<ControlOption>) object);
        break;
      case CAR_OPTIONS:
        applyCarOptions((EnumBitSet<CarOption>) object);
        break;
      case TRAIN_SPEEDS:
        applyTrainSpeeds((TrainSpeeds) object);
        break;
      default:
        break;
    }
  }

  /**
   * The parameter connectDelay hides the static field of the same name. The pool has at most three
   * threads, and none when there are no interfaces. Each interface that isOn and whose type
   * isEngaged gets one NotifyTask delayed by connectDelay times its position among the matches:
   * with 500 they start at 0, 500 and 1000 ms. shutdown accepts no new tasks but still runs the
   * ones already scheduled, then lets the threads end.
   */
  final void scheduleConnectTasks(final ConnectionListener l, int connectDelay) {
    final Collection<ControlInterface> interfaces = getPlan().getAll();
    final ScheduledExecutorService executor =
        Executors.newScheduledThreadPool(Math.min(interfaces.size(), 3), 
            NamedThreadFactory.numbered("Interface Connect "));
    int delay = 0;
    for (final ControlInterface intf : interfaces) {
      // each interface switched on in the project (isOn, the ACTIVE flag; isActive is false while OFFLINE)
      if (intf.isOn() && intf.getType().isEngaged()) {
        executor.schedule(new NotifyTask(this, l, intf), connectDelay * delay++,
            TimeUnit.MILLISECONDS);
      }
    }
    executor.shutdown();
  }

  public void setPowerState(final PowerState status) {
    // A delay of 0 schedules every InterfaceStatusAction at once, unlike the staggered connect;
    // the pool size still caps them at three running together.
    scheduleConnectTasks(new InterfaceStatusAction(this, "setStatus", status), 0);
  }
  
  @Override
  public final void apply(RouteSource callback) {
    // Replaces any earlier source; null turns the status display off for apply(Status) and
    // reportMessage.
    this.callback.set(callback);
  }

  @Override
  public final void onCapabilities(Capabilities info) {
    // In a slave role the counts are left alone and routes are simply enabled. Otherwise each
    // count is copied from the capabilities and routes are enabled only when info.hasRoutes() is
    // true.
    if (getOperations().isSlave()) {
      trackListener2.setRoutesEnabled(true);
      vehicleListener.setEnabled(true);
      return;
    }
    locoListener.setCount(info.getInterfaceCount());
    boosterListener.setCount(info.getScreenCount());
    elementListener.setCount(info.getMaxCount());
    routeTrackerListener.setCount(info.getAccessoryCount());
    blockListener.setCount(info.getFeedbackCount());
    carUpdateListener.setCount(info.getLocCount());
    trackListener.setCount(info.getBlockCount());
    vehicleListener.setCount(info.getLocCountMax());
    routeListener.setCount(info.getLaneCount());
    trackListener2.setRoutesEnabled(info.hasRoutes());
    vehicleListener.setEnabled(info.hasRoutes());
  }

  @Override
  public final void apply(Scale scale) {
    // With a client connection the scale is only sent as a SETTINGS property and is not stored
    // here; without one, applyScale stores it and broadcasts it. The Gauge, TrainSpeeds, option
    // and pause overloads follow the same split.
    final ClientConnection connection = getLayout();
    if (connection != null) {
      connection.getDispatcher().sendPropertyValue(MessageCategory.SETTINGS, null,
          DisplayType.SCALE, scale);
    } else {
      applyScale(scale);
    }
  }

  @Override
  public final void apply(Gauge gauge) {
    final ClientConnection connection = getLayout();
    if (connection != null) {
      connection.getDispatcher().sendPropertyValue(MessageCategory.SETTINGS, null,
          DisplayType.GAUGE, gauge);
    } else {
      applyGauge(gauge);
    }
  }

  @Override
  public void apply(TrainSpeeds speeds) {
    final ClientConnection connection = getLayout();
    if (connection != null) {
      connection.getDispatcher().sendPropertyValue(MessageCategory.SETTINGS, null,
          DisplayType.TRAIN_SPEEDS, speeds);
    } else {
      applyTrainSpeeds(speeds);
    }
  }
  
  @Override
  public void apply(Status status) {
    // The status goes to hasObservers on the RouteSource when one is set, and its text is logged
    // in every case, so status must not be null.
    final MessageSink tus = getSignal();
    if (tus != null) {
      tus.hasObservers(status);
    }
    LOG.info(status.getText());
  }

  @Override
  public void apply(EnumBitSet<ControlOption2> options) {
    final ClientConnection connection = getLayout();
    if (connection != null) {
      connection.getDispatcher().sendPropertyValue(MessageCategory.SETTINGS, null,
          DisplayType.OPTIONS, options);
    } else {
      applyOptions(options);
    }
  }
  
  /**
   * Shows the message through setName on the current RouteSource, if any, and always logs it as
   * severe; close reports interfaces that fail to close through here.
   */
  public void reportMessage(String message) {
    final MessageSink statusDisplay;
    if ((statusDisplay = getSignal()) != null) {
      statusDisplay.setName(message);
    }
    LOG.severe(message);
  }

  @Override
  public final void apply(boolean paused) {
    final ClientConnection connection = getLayout();
    if (connection != null) {
      // The remote case sends a PAUSE control; the local case goes to applyPaused, which acts only
      // on a real change.
      connection.getDispatcher().sendControl(MessageSubtype.PAUSE, paused);
    } else {
      applyPaused(paused);
    }
  }

  @Override
  public void pause() {
    // Calls release on each of the 21 collaborators obtained from the factory; nothing is cleared
    // or closed, and the session and reserver are not touched.
    fileStore.release();
    commSource.release();
    clock.release();
    accessoryListener.release();
    locoListener.release();
    blockListener.release();
    routeTrackerListener.release();
    wiredListener.release();
    boosterListener.release();
    trackListener.release();
    trackListener2.release();
    routeHost.release();
    routeHost2.release();
    routeListener2.release();
    carUpdateListener.release();
    wagonObserver.release();
    routeListener.release();
    vehicleListener.release();
    auxiliaryListener.release();
    signalListener.release();
    elementListener.release();
  }

  @Override
  public void applyUpdate(LayoutListener listener) {
    // Unregisters a layout listener that apply(LayoutListener) added.
    listeners.remove(listener);
  }

  /**
   * Stores the scale in the session, then broadcasts it as a SETTINGS property change only when an
   * InfoServer exists and has clients; the other applyX methods use the same pattern with their
   * own session method and DisplayType.
   */
  public final void applyScale(Scale scale) {
    session.addEventListener(scale);
    final InfoServer server = getSchedule();
    if (server != null && server.hasClients()) {
       server.getClientManager().sendPropertyChange(MessageCategory.SETTINGS, null,
           DisplayType.SCALE, scale);
    }
  }
  
  public final void applyGauge(Gauge gauge) {
    session.addStatusListener(gauge);
    final InfoServer server = getSchedule();
    if (server != null && server.hasClients()) {
       server.getClientManager().sendPropertyChange(MessageCategory.SETTINGS, null,
           DisplayType.GAUGE, gauge);
    }
  }

  public void applyTrainSpeeds(TrainSpeeds speeds) {
    session.addErrorListener(speeds);
    final InfoServer server = getSchedule();
    if (server != null && server.hasClients()) {
       server.getClientManager().sendPropertyChange(MessageCategory.SETTINGS, null,
           DisplayType.TRAIN_SPEEDS, speeds);
    }
  }
  
  @Override
  public void apply(LayoutListener listener) {
    listeners.add(listener);
  }

  @Override
  public void applyUpdates(EnumBitSet<ControlOption> options) {
    // Handles train options with the remote-or-local split: TRAIN_OPTIONS goes to the dispatcher
    // when connected, otherwise applyTrainOptions is called.
    final ClientConnection connection = getLayout();
    if (connection != null) {
      connection.getDispatcher().sendPropertyValue(MessageCategory.SETTINGS, null,
          DisplayType.TRAIN_OPTIONS, options);
    } else {
      applyTrainOptions(options);
    }
  }

  public final void applyPaused(boolean paused) {
    // getAndSet stores the new flag and returns the old one, so listeners and clients are told
    // only on a real transition: calling applyPaused(true) twice notifies once.
    if (this.paused.getAndSet(paused) != paused) {
      notifyItemVisitors();
      final InfoServer server = getSchedule();
      if (server != null && server.hasClients()) {
        server.getClientManager().sendControl(MessageSubtype.PAUSED, paused);
      }
    }
  }

  @Override
  public void setListeners(EnumBitSet<CarOption> options) {
    // Handles car options: CAR_OPTIONS goes to the dispatcher when connected, otherwise
    // applyCarOptions is called.
    final ClientConnection connection = getLayout();
    if (connection != null) {
      connection.getDispatcher().sendPropertyValue(MessageCategory.SETTINGS, null, 
          DisplayType.CAR_OPTIONS, options);
    } else {
      applyCarOptions(options);
    }
  }

  @Override
  public final boolean isRunning() {
    return paused.get();
  }
  
  @Override
  public void close() {
    // Each interface is closed first, and an IOException from one is reported with its type name
    // while the loop moves on. Then the other collaborators and finally the session are closed.
    // fileStore, commSource, routeHost2, wagonObserver, signalListener and boosterListener are not
    // closed here.
    for (ControlInterface i : getPlan()) {
      try {
        i.close();
      } catch (IOException e) {
        reportMessage(Messages.translate("main.error.interface.close", i.getType().name()));
      }
    }
    clock.close();
    this.accessoryListener.close();
    elementListener.close();
    auxiliaryListener.close();
    this.routeHost.close();
    this.routeListener2.close();
    trackListener2.close();
    carUpdateListener.close();
    vehicleListener.close();
    wiredListener.close();
    trackListener.close();
    routeListener.close();
    routeTrackerListener.close();
    blockListener.close();
    locoListener.close();
    session.close();
    notifyStateBinders();
  }
  
  @Override
  public void connect() {
    // One InterfaceConnectTask per active interface, spaced by the connect.delay interval.
    scheduleConnectTasks(new InterfaceConnectTask(this, "connect"), connectDelay);
  }

  @Override
  public final RouteSource getSignal() {
    return callback.get();
  }

  public void applyCarOptions(EnumBitSet<CarOption> options) {
    session.addCarOptionListener(options);
    final InfoServer server = getSchedule();
    if (server != null && server.hasClients()) {
       server.getClientManager().sendPropertyChange(MessageCategory.SETTINGS, null,
           DisplayType.CAR_OPTIONS, options);
    }
  }

  @Override
  public final TrackListener2 getLayoutState() {
    return trackListener2;
  }

  public void applyOptions(EnumBitSet<ControlOption2> options) {
    session.addOptionListener(options);
    final InfoServer server = getSchedule();
    if (server != null && server.hasClients()) {
       server.getClientManager().sendPropertyChange(MessageCategory.SETTINGS, null,
           DisplayType.OPTIONS, options);
    }
  }
  
  @Override
  public final WiredListener getRouteState() {
    return wiredListener;
  }

  public void applyTrainOptions(EnumBitSet<ControlOption> options) {
    session.addSettingListener(options);
    final InfoServer server = getSchedule();
    if (server != null && server.hasClients()) {
       server.getClientManager().sendPropertyChange(MessageCategory.SETTINGS, null,
           DisplayType.TRAIN_OPTIONS, options);
    }
  }
  
  @Override
  public void onAttach() {
  }

  @Override
  public final TrackBlockHandler getSettings() {
    return vehicleListener;
  }

  @Override
  public final ClockSource getTrackState() {
    return clock;
  }

  @Override
  public final RouteHost getTurnouts() {
    return routeHost;
  }

  @Override
  public final CarUpdateListener getSensors() {
    return carUpdateListener;
  }

  @Override
  public final RouteHost2 getLocomotives() {
    return routeHost2;
  }

  @Override
  public final PlatformItems getCars() {
    return auxiliaryListener;
  }

  @Override
  public final RouteReserver getRoutes2() {
    return reserver;
  }

  @Override
  public AccessoryListener getBlockState() {
    return accessoryListener;
  }

  @Override
  public final TrackListener getTimetable() {
    return trackListener;
  }
  
  @Override
  public void shutdown() {
  }

  @Override
  public final BoosterListener getLayoutModel() {
    return boosterListener;
  }
  
  @Override
  public final ElementListener getConnections() {
    return elementListener;
  }

  @Override
  public void stop() {
    setPowerState(PowerState.STOP);
  }

  @Override
  public void resume() {
    // Starts the route named SYSTEM_ALARM from getConnections when it exists; otherwise sounds the
    // Beeper instead.
    final Route route = getConnections().getByName("SYSTEM_ALARM");
    if (route != null) {
      route.start();
    } else {
      Beeper.beepRepeatedly(3, 400);
    }
  }
  
  @Override
  public final RouteListener getCrossings() {
    return routeListener;
  }

  @Override
  public final FileStore getSchedule2() {
    return fileStore;
  }

  @Override
  public final ControlRole getOperations() {
    return role;
  }

  @Override
  public final Hub getBlockList() {
    return session;
  }

  @Override
  public final RouteListener2 getLaneList() {
    return routeListener2;
  }

}
