/*
 * Brings a layout's accessories and vehicles to their stored states, reads them back, and maps
 * feedback events onto rolling stock. The startup helpers walk the controller's own accessories
 * and its loc, wagon and track-item lists, and call the per-item command methods for each. In this
 * class those command methods only log a warning, so subclasses override the ones their hardware
 * supports. Feedback handlers find vehicles through the command queue's feedback manager for this
 * layout and update their occupancy groups. A shared closed flag lets getInput and close run their
 * one-time step only on the first call, while the device reset runs on every call.
 */
package app.control;

import accessory.FeedbackManager;
import app.device.model.DeviceGroup;
import app.device.model.ModuleGroup;
import app.railway.control.Reservation;
import app.railway.control.BitVector;
import app.railway.control.Block2;
import app.railway.control.BoosterStatus;
import app.railway.control.ChainNode;
import app.railway.control.ChildList;
import app.railway.control.ConfigurationCommand;
import app.railway.control.TrackPosition;
import app.railway.control.Controller;
import app.railway.control.Direction;
import app.railway.control.ElementId;
import app.railway.control.InterfaceOption;
import app.railway.control.LocationRef;
import app.railway.control.Locomotive;
import app.railway.control.ModelRepository;
import app.railway.control.Occupancy;
import app.railway.control.Polarity;
import app.railway.control.RollingStock;
import app.railway.control.StateValue;
import app.railway.control.TrackType;
import app.util.Beeper;
import app.util.ImmutableList2;
import app.util.Sleeper;
import app.util.Status;
import app.util.TextFormatter;
import train.net.protocol.GenericAddress;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractController extends LocoBaseController {

  private static Logger logger = Logger.getLogger(AbstractController.class.getName());

  /* If the interface has been closed */
  private final AtomicBoolean closed = new AtomicBoolean();

  protected AbstractController(DecoderController controller) {
    super(controller);
  }

  // utility

  protected abstract void initializeDevices() throws IOException;

  @Override
  public boolean isClosed() {
    return closed.get();
  }

  /**
   * Builds a status line from the vehicle name, an arrow, "CV = ", the decimal value and, in
   * parentheses, TextFormatter.appendBinary's output for 8 bits, and dispatches it as a Status
   * event.
   */
  private void reportCv(RollingStock vehicle, int value) {
    StringBuilder buf = new StringBuilder(48);
    buf.append(vehicle.getName());
    buf.append(" \u2192 ");
    buf.append("CV = ");
    buf.append(value);
    buf.append(" (");
    TextFormatter.appendBinary(buf, value, 8);
    dispatchEvent(Status.of(buf.append(')').toString(), 30));
  }

  /**
   * Walks the linked chain from the given node and gives the same occupancy group to every vehicle
   * in it. A null start node does nothing. Each item is cast to RollingStock, so the chain must
   * hold only rolling stock.
   */
  private void applyFunctionChain(ChainNode vehicles, Occupancy group) {
    ChainNode node = vehicles;
    while (node != null) {
      RollingStock vehicle = (RollingStock) node.getItem();
      vehicle.assignGroup(group);
      node = node.getNext();
    }
  }

  /**
   * Calls sendPacket once for each accessory this controller owns, in iteration order. With the
   * base sendPacket this only logs one warning per accessory.
   */
  protected final void readAllAccessories() throws IOException {
    logger.config("Reading all accessories");
    Iterator<Controller> iterator = getOwnControllers().iterator();
    while (iterator.hasNext()) {
      sendPacket(iterator.next());
    }
    logger.config("All accessories have been read");
  }

  /**
   * Switches every accessory to the state it is set to (its target state: the current one, or the
   * one a switch still under way leads to, such as a booster's relay set while offline).
   *
   * @return the summed switching time in milliseconds
   */
  protected int initAccessories() {
    logger.config("Initializing accessories");
    int defaultTime = getLayout().getSwitchTime();
    Iterator<Controller> iterator = getOwnControllers().iterator();
    int total = 0;
    while (iterator.hasNext()) {
      Controller accessory = iterator.next();
      StateValue state = accessory.getTargetState();
      // Only accessories that accept this state are switched and added to the total.
      if (accessory.canSet(state)) {
        // The value from getPrimaryAddress is used as this accessory's switching time, and -1
        // falls back to the layout's switch time. Example: a layout time of 250 and two settable
        // accessories returning -1 and 100 give a total of 350.
        int time = getPrimaryAddress(accessory);
        if (time == -1) {
          time = defaultTime;
        }
        sendPacketWithDataAndRetry(accessory, state, time);
        total += time;
      }
    }
    if (logger.isLoggable(Level.CONFIG)) {
      logger.config("All accessories have been set, ready after " + total + " ms");
    }
    return total;
  }

  /**
   * Returns the number of vehicles initialized across locs, wagons and track items, in that order.
   * Vehicles that initVehicles skips are not counted.
   */
  protected final int initAllVehicles() throws IOException {
    logger.config("Initializing vehicles");
    int count = initVehicles(getOwnLocs()) + initVehicles(getOwnWagons()) + initVehicles(getOwnTrackItems());
    if (logger.isLoggable(Level.CONFIG)) {
      logger.config(count + " vehicles have been set to their speed, direction and functions");
    }
    return count;
  }

  /**
   * Only vehicles that are on and whose controller address differs from
   * GenericAddress.DEFAULT_ADDRESS are sent. A 50 ms pause follows each one, so three sent
   * vehicles take at least 150 ms. An empty list returns 0 at once.
   */
  protected final int initVehicles(ImmutableList2<? extends Locomotive> vehicles) throws IOException {
    boolean empty = vehicles.isEmpty();
    int count = 0;
    if (empty) {
      return 0;
    }
    for (Locomotive vehicle : vehicles) {
      if (vehicle.isOn() && vehicle.getController() != GenericAddress.DEFAULT_ADDRESS) {
        initVehicle(vehicle);
        count++;
        Sleeper.sleepMillis(50L);
      }
    }
    return count;
  }

  protected final void readVehicles(ImmutableList2<? extends Locomotive> vehicles, boolean all)
      throws IOException {
    for (Locomotive vehicle : vehicles) {
      // With all false, vehicles that are off are skipped. With all true, every vehicle in the
      // list is read.
      if (!all && !vehicle.isOn()) {
        continue;
      }
      readVehicle(vehicle);
    }
  }

  /**
   * Reads locs, wagons and track items in that order and passes the all flag through to each.
   */
  protected final void readAllVehicles(boolean all) throws IOException {
    logger.config("Reading all vehicles");
    readVehicles(getOwnLocs(), all);
    readVehicles(getOwnWagons(), all);
    readVehicles(getOwnTrackItems(), all);
    logger.config("All vehicles have been read");
  }

  /**
   * The default read goes through cancelMessage, which in this class only logs getVehicle as
   * unsupported.
   */
  protected void readVehicle(Locomotive vehicle) throws IOException {
    cancelMessage(vehicle);
  }

  /**
   * Sends the vehicle's priority as speed and its status as direction first, then its speed
   * profile as the function bits. Both sends only log warnings unless a subclass overrides them.
   */
  protected void initVehicle(Locomotive vehicle) throws IOException {
    int speed = vehicle.getPriority();
    Direction direction = vehicle.getStatus();
    BitVector functions = vehicle.getSpeedProfile();
    sendMessageWithCount(vehicle, speed, direction);
    sendMessageWithHandler(vehicle, functions);
  }

  // functions

  @Override
  public void setTimeout(int module) throws IOException {
    // Ignores the module number and only logs a warning.
    logUnsupported("checkFeedbackModule");
  }

  /**
   * setAddressState and sendPacketWithOptions do nothing at all; the other commands here only log
   * that they are unsupported.
   */
  @Override
  public void setAddressState(ElementId command, boolean state) {
  }

  @Override
  public void sendMessage(Locomotive vehicle) throws IOException {
    logUnsupported("release");
  }

  @Override
  public void sendMessageWithCount(Locomotive vehicle, int speed, Direction direction) {
    logUnsupported("setVehicle");
  }

  @Override
  public void sendMessageWithFlag(Locomotive vehicle, int index, boolean on) throws IOException {
    logUnsupported("setFunction");
  }

  @Override
  public void sendRequest(Locomotive vehicle, TrackPosition variable,
      ConfigurationCommand command) throws IOException {
    logUnsupported("setConfigurationVehicle");
  }

  @Override
  public void sendMessageWithHandler(Locomotive vehicle, BitVector functions) throws IOException {
    logUnsupported("setFunctions");
  }

  @Override
  public void sendPacket(Controller accessory) throws IOException {
    logUnsupported("getAccessory");
  }

  @Override
  public void sendPacketWithOptions(Controller accessory, Reservation event) {
  }

  @Override
  public void sendPacketRequest(Controller accessory, TrackPosition variable,
      ConfigurationCommand command) throws IOException {
    logUnsupported("setConfigurationAccessory");
  }

  @Override
  public void sendPacketWithData(Controller accessory, StateValue state) {
    logUnsupported("endSwitch");
  }

  @Override
  public void sendPacketWithDataAndRetry(Controller accessory, StateValue state, int duration) {
    logUnsupported("setSwitch");
  }

  @Override
  public void sendConfiguration(Block2 booster, BoosterStatus status) {
    logUnsupported("setBooster");
  }

  @Override
  public void cancelMessage(Locomotive vehicle) throws IOException {
    logUnsupported("getVehicle");
  }

  @Override
  public void cancelMessageAt(Locomotive vehicle, int step) {
    logUnsupported("setDecoderStep");
  }

  @Override
  public void cancelMessageFor(Locomotive vehicle, Direction direction) throws IOException {
    logUnsupported("setDirection");
  }

  /**
   * Requires findBlock to return a feedback manager for this layout, because its result is used
   * without a check. Every vehicle chained at the offset gets the group.
   */
  protected final void applyToAddress(int address, Occupancy group) {
    ControlInterface iface = getLayout();
    ChainNode vehicle = getCommandQueue().findBlock(iface).getFeedbackAtOffset(address);
    applyFunctionChain(vehicle, group);
  }
  
  /**
   * Asks the command queue for a port list for this layout, passing the relax flag. If a list
   * exists, the chain is taken at position value minus list.max(); otherwise it is taken at offset
   * value in the feedback manager. Example: value 20 with list.max() 16 reads list position 4.
   */
  protected final void applyToOutput(int value, boolean relax, Occupancy group) {
    ModelRepository handler = getCommandQueue();
    ControlInterface iface = getLayout();
    ChildList list = handler.createPort(iface, value, relax);
    ChainNode cur = null;
    if (list != null) {
      int pos = value - list.max();
      cur = list.get(pos);
    } else {
      FeedbackManager fm = handler.findBlock(iface);
      cur = fm.getFeedbackAtOffset(value);
    }
    applyFunctionChain(cur, group);
  }

  protected void handleService(TrackType mode, int value) throws IOException {
    setServiceMode(mode, value);
  }

  /**
   * For each vehicle at the address, a LocationRef group with a positive address of its own is
   * rebroadcast to all three stores with type -1, and the value is reported as a CV status line.
   * Vehicles with other group types are only reported. With no feedback manager for the layout,
   * nothing happens.
   */
  protected final void applyAddressState(int address, int value) {
    ControlInterface iface = getLayout();
    FeedbackManager fm = getCommandQueue().findBlock(iface);
    if (fm != null) {
      for (ChainNode cur = fm.getFeedbackAtOffset(address); cur != null; cur = cur.getNext()) {
        RollingStock loc = (RollingStock) cur.getItem();
        Occupancy group = loc.getGroup();
        if (group instanceof LocationRef) {
          LocationRef ref = (LocationRef) group;
          int address2 = ref.getAddress();
          if (address2 > 0) {
            broadcastState(address2, -1, value);
          }
        }
        reportCv(loc, value);
      }
    }
  }

  /**
   * Adds the address with the given polarity to each vehicle's location reference, and a vehicle
   * without a LocationRef group gets a new single-entry one. If the ref already holds the address,
   * the vehicle is skipped when the polarity is unknown or unchanged. Otherwise the old entry is
   * dropped and the address is added again with the new polarity. Example: address 5 held with one
   * polarity, then an event for 5 with the other known polarity, replaces that entry.
   */
  protected final void applyChainValue(ChainNode value, int address, Polarity direction) {
    for (ChainNode cur = value; cur != null; cur = cur.getNext()) {
      RollingStock loc = (RollingStock) cur.getItem();
      Occupancy group = loc.getGroup();
      Occupancy locUid;
      if (group instanceof LocationRef) {
        LocationRef g = (LocationRef) group;
        LocationRef dup = g.findByAddress(address);
        if (dup != null) {
          if (!direction.isKnown() || dup.getPolarity() == direction)
            continue;
          else
            g = g.withoutAddress(address);
        }
        // createChained combines the new address and polarity with the remaining ref g, which has
        // the address removed if it was present.
        locUid = LocationRef.createChained(address, direction, g);
      } else {
        locUid = LocationRef.create(address, direction);
      }
      loc.assignGroup(locUid);
    }
  }

  /**
   * Removes the address from every vehicle's location reference. When withoutAddress returns null,
   * the group becomes Occupancy.none() rather than null. Vehicles whose group is not a LocationRef
   * are left untouched.
   */
  protected final void applyChainIndex(ChainNode value, int address) {
    ChainNode cur = value;
    while (cur != null) {
      RollingStock loc = (RollingStock) cur.getItem();
      Occupancy group = loc.getGroup();
      if (group instanceof LocationRef) {
        LocationRef g = (LocationRef) group;
        Occupancy locUid = g.withoutAddress(address);
        if (locUid == null)
          locUid = Occupancy.none();
        loc.assignGroup(locUid);
      }
      cur = cur.getNext();
    }
  }

  /**
   * Forwards one event to the loc, wagon and track-item stores in that order, all with this
   * layout.
   */
  protected final void broadcastState(int address, int type, int value) {
    ControlInterface iface = getLayout();
    getLocStore().onAddressEvent(iface, address, type, value);
    getWagonStore().onAddressEvent(iface, address, type, value);
    getTrackItemStore().onAddressEvent(iface, address, type, value);
  }

  /**
   * Logs at WARNING level only and throws nothing, so callers of an unsupported command see no
   * error apart from the log.
   */
  protected final void logUnsupported(String command) {
    logger.warning("Unsupported operation: " + command);
  }

  /**
   * Passes the index only to the loc store's setMode; wagons and track items are not touched.
   */
  protected final void resetFunction(int index) {
    getLocStore().setMode(index);
  }

  protected final void setServiceMode(TrackType mode, int value) throws IOException {
    // Any non-zero value counts as on. A service mode only logs the change. For other modes, on
    // resets the layout and off does nothing.
    boolean on = value != 0;
    if (mode.isService()) {
      logger.config(on ? "Service on" : "Service off");
    } else {
      if (on)
        getLayout().reset();
    }
  }

  /**
   * Sets a state in the controller store for this layout, keyed by address and index.
   */
  protected final void setFunctionValue(int address, int index, int value) {
    getControllers().setState(getLayout(), address, index, value);
  }

  /**
   * Marks the interface as closed, beeping if it was still open, and resets the devices.
   */
  @Override
  public void getInput() throws IOException {
    // getAndSet makes Beeper.beepRepeatedly(3, 500) run only on the first transition to closed.
    // The device reset and the empty device and module groups follow on every call.
    if (!closed.getAndSet(true)) {
      Beeper.beepRepeatedly(3, 500);
    }
    initializeDevices();
    sendGameEvent(DeviceGroup.EMPTY);
    sendDeviceData(ModuleGroup.EMPTY);
  }

  @Override
  public void close() throws IOException {
    // Only the first call can stop the layout, and only if STOP_ON_DISCONNECT is allowed. Because
    // getInput sets the same flag, close after getInput does not stop. Later calls still reset the
    // devices and clear the groups.
    if (!closed.getAndSet(true)) {
      if (isAllowed(InterfaceOption.STOP_ON_DISCONNECT))
        stop();
    }
    initializeDevices();
    sendGameEvent(DeviceGroup.EMPTY);
    sendDeviceData(ModuleGroup.EMPTY);
  }

}
