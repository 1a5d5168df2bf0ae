/*
 * Bridges the controller framework and a message-based protocol session, in both directions.
 * Outgoing calls for speed, functions, accessories, configuration values and power are packed into
 * byte fields and passed to protocol.send, post or request. Incoming messages enter at
 * handleMessage, which routes them by source and address to handlers that update vehicles,
 * accessory routes, power state and device readings. Many outgoing messages carry sessionId, which
 * stays 0 until readSession learns it from a network message. initLocomotives runs the start-up
 * queries, and the keep-alive timer runs between afterStart and clearQueue.
 */
package app.feedback;

import app.control.AbstractDecoderController;
import app.control.DecoderMappings;
import app.control.LocSpeedInfo;
import app.control.Outcome;
import app.control.PowerState;
import app.control.ProtocolDevicePair;
import app.control.Scheduler;
import app.device.model.ChannelInfo;
import app.device.model.ChannelValue;
import app.device.model.DeviceGroup;
import app.device.model.DeviceInfo;
import app.device.model.ModuleDescriptor;
import app.device.model.ModuleGroup;
import app.drawing.Color2;
import app.project.Version;
import app.railway.control.AccessoryState3;
import app.railway.control.Address;
import app.railway.control.Address2;
import app.railway.control.AddressChain;
import app.railway.control.BitVector;
import app.railway.control.ChainNode;
import app.railway.control.Block2;
import app.railway.control.ConfigurationCommand;
import app.railway.control.Controller;
import app.railway.control.Direction;
import app.railway.control.ElementId;
import app.railway.control.FunctionNode;
import app.railway.control.IndexedTable;
import app.railway.control.Locomotive;
import app.railway.control.Locomotive2;
import app.railway.control.MeasureUnit;
import app.railway.control.NoState;
import app.railway.control.PowerReading;
import app.railway.control.StateValue;
import app.railway.control.TrackPosition;
import app.railway.control.Wagon;
import app.util.ImmutableList2;
import app.util.MapFactory;
import app.util.Sleeper;
import app.util.TextFormatter;
import app.util.TimeFormat;
import app.control.StreamPair;
import train.net.protocol.DecoderProtocol;
import train.net.protocol.ProtocolAddress;

import java.io.IOException;
import java.util.AbstractSet;
import app.util.ImmutableSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FeedbackChannel extends AbstractDecoderController<ProtocolDevicePair> {

  private static Logger LOG5 = Logger.getLogger(FeedbackChannel.class.getName());

  /**
   * Set once by readSession, from the first network announcement seen. Until then it is 0, and
   * close skips its closing message. Volatile so the value written on the receive path is visible
   * to the sending methods.
   */
  private volatile int sessionId;
  /**
   * Version recorded with sessionId. Its only use is to warn when a later announcement for the
   * same session reports a different version.
   */
  private volatile int sessionValue;
  private final Mx10Session protocol;
  /**
   * Vehicles already set up through initVehicle. refreshVehicle, sendMessage and initializeDevices
   * drop entries from it.
   */
  private final DecoderMappings listeners;
  /**
   * Added to outgoing accessory numbers and subtracted from incoming ones, so both directions
   * agree. For example, with offset 4, number 1 leaves as index 4, and index 4 comes back as
   * number 1.
   */
  private final int addressOffset;
  /**
   * Null unless the listener option is set, so startKeepAlive and stopKeepAlive check it before
   * use.
   */
  private final Scheduler keepAliveTimer;

  /** Constructor. */
  public FeedbackChannel(StreamPair stream, Mx10Config cfg) {
    super(cfg, 16384, 2048);
    cfg.getListener();
    boolean bidirectional = cfg.getListener();
    this.protocol = new Mx10ProtocolSession(this, stream, cfg, bidirectional);
    this.listeners = new DecoderMappings();
    this.addressOffset = cfg.isAccessoryOffset() ? 4 : 0;
    this.keepAliveTimer = cfg.getListener() ? new Scheduler("KeepAlive") : null;
  }

  /**
   * Does nothing when there is no timer or it is already shut down, so clearQueue and an I/O
   * failure in sendKeepAlive may both call it.
   */
  private void stopKeepAlive() {
    Scheduler timer = this.keepAliveTimer;
    if (timer != null && !timer.isShutdown()) {
      timer.shutdown(50);
      LOG5.fine("Channel timer canceled");
    }
  }

  /**
   * A negative mask means requestOptions got no usable reply. Otherwise bit 0 is forced on. For
   * example, a mask of 0b0110 is written back as 0b0111, with flags 0.
   */
  private void checkOptionMask() {
    int mask = requestOptions(0);
    if (mask < 0) {
      return;
    }
    LOG5.config(TextFormatter.toBinary(mask, 32, "OptionMask="));
    if ((mask & 0x1) == 0) {
      setNetworkFlags(0, mask | 0x1);
    }
  }

  /**
   * One PowerReading is built and shared by every block on the given track connector. None is
   * built when no block is attached.
   */
  private void applyPowerSample(int tc, float v, float c, float t) {
    AbstractSet<Block2> blocks = getBlocks(tc);
    if (!blocks.isEmpty()) {
      PowerReading p = PowerReading.of(v, c, t);
      for (Block2 s : blocks)
        s.setReading(p);
    }
  }

  /**
   * Returns at once when the mapping for this vehicle and mode is still valid. Otherwise it sends
   * the set-up messages before the caller sends any speed or function command.
   */
  private void initVehicle(Locomotive loc, ProtocolAddress mode, int session) throws IOException {

    DecoderMappings.MappingChange mapping = this.listeners.update(loc, mode);
    if (mapping.isValid()) {
      return;
    }
    protocol.post(Mx10Origin.VEHICLE, 16, Mx10MessageType.CMD, session, 0x10);
    // Combine protocol and address bits
    int data = (Mx10Encoder.protocolBits(mode.getProtocol()) << 4) | Mx10Encoder.addressBits(mode);
    // Caps the step or function count sent to the device at 0x20.
    int steps = Math.min(0x20, resolveCount(mode));
    boolean ok = protocol.send(Mx10Origin.VEHICLE, 1, Mx10MessageType.CMD, session, data, steps, 0);
    if (ok) {
      // The name is sent only for an initial mapping, not for a changed one. A failed mode send
      // skips the name and is only logged.
      if (mapping.isInit()) {
        sendVehicleName(session, loc.getName());
      }
    } else {
      LOG5.config("Could not initialize vehicle " + loc.getName());
    }
  }

  /**
   * The name goes out as text. The int array puts the session first, followed by ten zero fields.
   */
  private boolean sendVehicleName(int session, String name) {
    return protocol.sendText(
        Mx10Origin.DATA, 0x21, Mx10MessageType.CMD, name, new int[] {session, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
  }

  /**
   * Builds eight channel descriptions with indexes 0 to 7. Each tick array lines up by position
   * with its colour array: five voltage ticks with five colours, and three current or temperature
   * ticks with three colours.
   */
  private ImmutableList2<ChannelInfo> buildVoltageSensors() {
    float[] voltageTicks = new float[] {25, 27.5f, 30, 31, 32};
    float[] inputTrackTicks = new float[] {10, 12, 20, 24, 28};
    Color2[] colyVoltage =
        new Color2[] {Color2.CRIMSON, Color2.GOLDENROD, Color2.DEFAULT_GREEN, Color2.GOLDENROD, Color2.CRIMSON};
    float[] mainCurrentTicks = new float[] {9, 10.5f, 12};
    float[] inputCurrentTicks = new float[] {6, 7, 8};
    float[] variableCurrentTicks = new float[] {3.0f, 3.5f, 4.0f};
    float[] fixedCurrentTicks = new float[] {1.0f, 1.5f, 2.0f};
    Color2[] colyCurrent = new Color2[] {Color2.DEFAULT_GREEN, Color2.GOLDENROD, Color2.CRIMSON};
    float[] tempTicks = new float[] {80, 95, 105};
    Color2[] colyTemp = new Color2[] {Color2.AZURE, Color2.BRIGHT_ORANGE, Color2.DEFAULT_RED};
    // @formatter:off
    return ImmutableList2.of(
        ChannelInfo.createDefault(0, MeasureUnit.VOLTAGE_SUPPLY, voltageTicks, colyVoltage),
        ChannelInfo.create(1, MeasureUnit.VOLTAGE_TRACK, MeasureUnit.VOLTAGE.getLabel() + " 1", inputTrackTicks,
            colyVoltage),
        ChannelInfo.create(2, MeasureUnit.VOLTAGE_TRACK, MeasureUnit.VOLTAGE.getLabel() + " 2", inputTrackTicks,
            colyVoltage),
        ChannelInfo.create(3, MeasureUnit.CURRENT_MAIN, MeasureUnit.CURRENT.getLabel() + " 1", mainCurrentTicks,
            colyCurrent),
        ChannelInfo.create(4, MeasureUnit.CURRENT_MAIN, MeasureUnit.CURRENT.getLabel() + " 2", inputCurrentTicks,
            colyCurrent),
        ChannelInfo.create(5, MeasureUnit.CURRENT, MeasureUnit.CURRENT.getLabel() + " 30V", variableCurrentTicks, colyCurrent),
        ChannelInfo.create(6, MeasureUnit.CURRENT, MeasureUnit.CURRENT.getLabel() + " 12V", fixedCurrentTicks, colyCurrent),
        ChannelInfo.createDefault(7, MeasureUnit.TEMPERATURE, tempTicks, colyTemp)
        );
    // @formatter:on
  }

  /**
   * Only accessory address 4 carries port changes. Every other address is just logged at FINE.
   */
  private void dispatchMessage(Mx10Message msg) {
    int address = msg.getAddress();
    switch (address) {
      case 4:
        handleAccessoryMessage(msg);
        break;
      default:
        if (LOG5.isLoggable(Level.FINE)) {
          LOG5.fine(msg.toString());
        }
    }
  }

  /**
   * Function number and value are each split into a low and a high byte. Because the value is 0 or
   * 1, its high byte is always 0. For example, function 28 on gives 28, 0, 1, 0.
   */
  private boolean setVehicleFunction(int address, int flags, boolean value) {
    return protocol.send(
        Mx10Origin.VEHICLE,
        4,
        Mx10MessageType.CMD,
        address,
        flags & 0xFF,
        flags >> 8,
        (value ? 1 : 0) & 0xFF,
        (value ? 1 : 0) >> 8);
  }

  /**
   * Scheduled with a 30000 ms value. KeepAliveTask gets this channel and calls back into
   * sendKeepAlive.
   */
  private void startKeepAlive() {
    Scheduler timer = this.keepAliveTimer;
    if (timer != null) {
      timer.schedule(30_000, new KeepAliveTask(this));
    }
  }

  /**
   * Decodes a half-word accessory address, a port byte and a value byte. Messages shorter than 4
   * bytes are dropped. Which of three address ranges matches decides how the number is derived.
   */
  private void handleAccessoryMessage(final Mx10Message msg) {
    if (msg.count() < 4) {
      LOG5.warning("Accessory port message to small");
      return;
    }
    int accessory = msg.readHalfWord(0);
    int address = msg.getUnsignedByte(2);
    int value = msg.getUnsignedByte(3);
    int n;
    // Four accessories per address, with bit 0 of the port byte meaning green. For example, 0x3001
    // with port byte 5 and offset 0 gives (1 << 2) + 2 + 1 = 7, GREEN. This mirrors
    // writeAccessory.
    if (accessory >= 0x3000 && accessory <= 0x31FF) {
      n = ((accessory - 0x3000) << 2) + (address >> 1) + 1 - this.addressOffset;
      // Numbers at or below the offset give n <= 0 and are ignored.
      if (n > 0) {
        AccessoryState3 state = (address & 0x1) != 0 ? AccessoryState3.GREEN : AccessoryState3.RED;
        applyAccessoryAspect(n, state, DecoderProtocol.DCC, false, null);
      }
    } else if (accessory >= 0x3200 && accessory <= 0x39FF) {
      n = accessory - 0x3200 + 1 - this.addressOffset;
      if (n > 0) {
        applyToAccessories(n, value, true);
      }
    } else if (accessory >= 0x5040 && accessory <= 0x507F) {
      // The inverse of sendAccessoryFunctions: 16 chain numbers per address. For example, address
      // 0x5042 and port byte 6 give (1 << 4) + 3 + 1 = 20, RED.
      n = ((accessory - 0x5041) << 4) + (address >> 1) + 1;
      if (n > 0) {
        AccessoryState3 state = (address & 0x1) != 0 ? AccessoryState3.GREEN : AccessoryState3.RED;
        // Walks every route node attached to this chain number and state. Disabled controllers are
        // skipped. NoState.NO means the controller has no state for this change, so nothing is
        // sent.
        for (ChainNode signal = getTrackRoute(n, state); signal != null; 
                                     signal = (FunctionNode) signal.getNext()) {
          Controller s = (Controller) signal.getItem();
          if (s.isEnabled()) {
            StateValue ss = s.resolveState(n, state, false);
            if (ss != NoState.NO) {
              sendToController(s, ss);
            }
          }
        }
      }
    }
    // Logged for every accessory message of adequate size, including addresses that match no
    // range.
    if (LOG5.isLoggable(Level.FINE)) {
      LOG5.fine(accessory + "." + address + " = " + value);
    }
  }

  /**
   * A null reply, meaning no answer, is ignored. Otherwise the reply is parsed like an unsolicited
   * long-info message at address 0.
   */
  private void requestLongInfo() {
    Mx10Message info = protocol.request(Mx10Origin.LONG_INFO, 0, Mx10MessageType.REQ, new int[] {this.sessionId});
    if (info != null) {
      handlePowerInfo(info);
    }
  }

  private void handleConfigMessage(Mx10Message msg) {
    msg.getAddress();
    if (LOG5.isLoggable(Level.CONFIG)) {
      LOG5.config(msg.toString());
    }
  }

  /**
   * A positive port selects a single bit, for example port 3 gives 0b100. Port 0 or less selects
   * all eight ports with 0xFF. flush sends flags 1 and stop sends 4, the same values
   * handleSystemControl reads as GO and STOP.
   */
  private boolean setSystemFlags(int port, int flags) {
    int mask = port > 0 ? (1 << (port - 1)) : 0xFF;
    return protocol.send(Mx10Origin.SYSTEM, 0, Mx10MessageType.CMD, this.sessionId, mask, flags);
  }

  private void handleDataMessage(Mx10Message msg) {
    msg.getAddress();
    if (LOG5.isLoggable(Level.FINE)) {
      LOG5.fine(msg.toString());
    }
  }

  /**
   * Flags go out as two bytes and the mask as four, low byte first. For example, mask 0x70 is sent
   * as 0x70, 0, 0, 0.
   */
  private boolean setNetworkFlags(int flags, int mask) {
    return protocol.send(
        Mx10Origin.NETWORK,
        10,
        Mx10MessageType.CMD,
        this.sessionId,
        flags & 0xFF,
        flags >> 8,
        mask & 0xFF,
        (mask >> 8) & 0xFF,
        (mask >> 16) & 0xFF,
        mask >> 24);
  }

  private void handleErrorMessage(Mx10Message msg) {
    LOG5.warning("Error: " + msg);
  }

  /**
   * Addresses 0 and 5 are dropped silently. All other info messages are logged at INFO.
   */
  private void handleInfoMessage(Mx10Message msg) {
    int address = msg.getAddress();
    switch (address) {
      case 0:
        break;
      case 5:
        break;
      default:
        if (LOG5.isLoggable(Level.INFO)) {
          LOG5.info(msg.toString());
        }
    }
  }

  /**
   * Only address 0 carries the power readings. Its layout is the same one requestLongInfo gets in
   * reply.
   */
  private void handleLongInfoMessage(Mx10Message msg) {
    int address = msg.getAddress();
    switch (address) {
      case 0:
        handlePowerInfo(msg);
        break;
      default:
        if (LOG5.isLoggable(Level.INFO)) {
          LOG5.info(msg.toString());
        }
    }
  }

  /**
   * The message size fixes where the payload starts. With 6 bytes it starts at 2, and with 8 bytes
   * at 4. In both cases the type half-word sits just before it. Types 1 and 2 decode a version
   * with the separator "." used only when build > 0. Types other than 1 to 4 are dropped without
   * logging.
   */
  private void handleModuleInfo(Mx10Message msg) {
    int offs;
    switch (msg.count()) {
      case 6:
        offs = 2;
        break;
      case 8:
        offs = 4;
        break;
      default:
        LOG5.warning("Unknown size of module info " + msg.count());
        return;
    }
    int type = msg.readHalfWord(offs - 2);
    String text;
    switch (type) {
      case 1:
        int build = msg.readHalfWord(offs);
        int minor = msg.getUnsignedByte(offs + 2);
        int ref = msg.getUnsignedByte(offs + 3);
        Version hw = Version.of(ref, minor, -1, build);
        StringBuilder hwText = new StringBuilder("Hardware=");
        hw.appendTo(hwText, build > 0 ? "." : "");
        text = hwText.toString();
        break;
      case 2:
        build = msg.readHalfWord(offs);
        minor = msg.getUnsignedByte(offs + 2);
        ref = msg.getUnsignedByte(offs + 3);
        Version sw = Version.of(ref, minor, -1, build);
        StringBuilder swText = new StringBuilder("Software=");
        sw.appendTo(swText, build > 0 ? "." : "");
        text = swText.toString();
        LOG5.config(text);
        // The type variable is reused for the sender code. A module descriptor is published only
        // when that code equals our own session id.
        type = msg.getCode();
        if (type == this.sessionId) {
          Map<String, Object> map = MapFactory.newHashMap(4);
          map.put("name", "MX10");
          map.put("version", sw);
          ModuleDescriptor modDesc =
              ModuleDescriptor.create(ElementId.fromInt(type), map, buildVoltageSensors());
          ModuleGroup modGrp = ModuleGroup.createWith(text, modDesc);
          sendDeviceData(modGrp);
        }
        // Returns early because the text was already logged above.
        return;
      case 3: // Build date
        int day = msg.getUnsignedByte(offs);
        int month = msg.getUnsignedByte(offs + 1);
        int year = msg.readHalfWord(offs + 2);
        text = "Build date=" + year + '/' + month + '/' + day;
        break;
      case 4: // Build time
        // The byte at offs is not read. Hours, minutes and seconds come from the three bytes after
        // it.
        int h = msg.getUnsignedByte(offs + 1);
        int m = msg.getUnsignedByte(offs + 2);
        int s = msg.getUnsignedByte(offs + 3);
        StringBuilder timeText = new StringBuilder("Build time=");
        TimeFormat.appendHms(timeText, s, m, h);
        text = timeText.toString();
        break;
      default:
        return;
    }
    LOG5.config(text);
  }

  /**
   * Address 0 carries session announcements and 0xF carries errors. Other addresses are ignored.
   */
  private void handleNetworkMessage(Mx10Message msg) {
    int address = msg.getAddress();
    switch (address) {
      case 0:
        readSession(msg);
        break;
      case 0xF:
        handleErrorMessage(msg);
        break;
      default:
    }
  }

  /**
   * Only values whose top nibble is 0x1000 count as an announcement. The first one fixes
   * sessionId. A later one for the same session with a new version only logs a warning.
   * Announcements for other sessions are ignored.
   */
  private void readSession(Mx10Message msg) {
    int session = msg.getCode();
    int value = msg.readHalfWord(4);
    int version = msg.readHalfWord(6);
    if ((value & 0xF000) == 0x1000) {
      if (this.sessionId == 0) {
        this.sessionId = session;
        this.sessionValue = version;
      } else if (this.sessionId == session && this.sessionValue != version) {
        LOG5.warning("Session changed to " + version);
      }
    }
  }

  /**
   * Drops the mapping of every vehicle at the address, so the next initVehicle call consults a
   * mapping without them.
   */
  private void refreshVehicle(int address) {
    // The locos, wagons and cars at the address come as one set.
    for (Locomotive loc : getVehiclesAt(address)) {
      this.listeners.remove(loc);
    }
  }

  /**
   * Needs at least 22 bytes, or eleven half-words at offsets 0 to 20. The values at 4 to 18 are
   * divided by 1000, so 15500 becomes 15.5. The temperature at 20 is kept unscaled.
   */
  private void handlePowerInfo(Mx10Message msg) {
    final int len = msg.count();
    if (len < 22) {
      LOG5.warning("Unknown size of module power info " + len);
      return;
    }
    msg.readHalfWord(2);
    float mainSupply = msg.readHalfWord(4) / 1000f;
    float track1 = msg.readHalfWord(6) / 1000f;
    msg.readHalfWord(8);
    float mainSupplyCurrent = msg.readHalfWord(10) / 1000f;
    float track1Current = msg.readHalfWord(12) / 1000f;
    float auxSupply30 = msg.readHalfWord(14) / 1000f;
    float auxSupply12 = msg.readHalfWord(16) / 1000f;
    float track2Current = msg.readHalfWord(18) / 1000f;
    float temp = msg.readHalfWord(20);
    // The values are published as channel indexes 0 to 7, the same index range that
    // buildVoltageSensors describes.
    ChannelValue[] values =
        new ChannelValue[] {
          new ChannelValue(0, track2Current),
          new ChannelValue(1, mainSupply),
          new ChannelValue(2, mainSupplyCurrent),
          new ChannelValue(3, track1),
          new ChannelValue(4, track1Current),
          new ChannelValue(5, auxSupply30),
          new ChannelValue(6, auxSupply12),
          new ChannelValue(7, temp)
        };
    DeviceInfo devInfo = DeviceInfo.createWith(ElementId.fromInt(msg.getCode()), values);
    DeviceGroup devGrp = DeviceGroup.createUnnamed(devInfo);
    sendGameEvent(devGrp);
    // Blocks on track connectors 1 and 2 are updated only when boosters exist. The device event
    // above is sent either way.
    if (hasBoosters()) {
      applyPowerSample(1, mainSupply, track1, temp);
      applyPowerSample(2, mainSupplyCurrent, track1Current, temp);
    }
  }

  /**
   * The request type is sent as two bytes. initLocomotives asks for types 1 to 4 in turn, and each
   * reply is handled like an unsolicited module info.
   */
  private void requestModuleInfo(int reqType) {
    Mx10Message info =
        protocol.request(
            Mx10Origin.INFO, 8, Mx10MessageType.REQ, new int[] {this.sessionId, reqType & 0xFF, reqType >> 8});
    if (info != null) {
      handleModuleInfo(info);
    }
  }

  private void handleSystemMessage(Mx10Message msg) {
    switch (msg.getAddress()) {
      case 0:
        handleSystemControl(msg);
        break;
      case 0x10:
        handleSystemError(msg);
        break;
      default:
    }
  }

  /**
   * Returns -1 when there is no reply, when the reply is shorter than 4 bytes, or when the echoed
   * code differs from the one asked for. For example, asking for 0x5040 accepts only a reply that
   * starts with 0x5040.
   */
  private int requestDataValue(int code) {
    Mx10Message data =
        protocol.request(
            Mx10Origin.DATA, 0, Mx10MessageType.REQ, new int[] {this.sessionId, code & 0xFF, code >> 8});
    int value = -1;
    if (data != null && data.count() >= 4) {
      int resCode = data.readHalfWord(0);
      if (resCode == code) {
        value = data.readHalfWord(2);
      }
    }
    return value;
  }

  /**
   * Port 0 is rejected. Value 1 maps to GO, 4 to STOP and 5 to PROGRAM. Any other value is logged
   * and no state is dispatched.
   */
  private void handleSystemControl(Mx10Message msg) {
    int port = msg.getUnsignedByte(2);
    int value = msg.getUnsignedByte(3);
    if (port == 0) {
      LOG5.warning("No port specified in system control");
      return;
    }
    PowerState state;
    switch (value) {
      case 1:
        state = PowerState.GO;
        break;
      case 4:
        state = PowerState.STOP;
        break;
      case 5:
        state = PowerState.PROGRAM;
        break;
      default:
        LOG5.config("Unknown system control " + value);
        return;
    }
    dispatch(state);
  }

  /**
   * A reply of 8 bytes or more gives a 32-bit mask from offset 4. A reply of 6 or 7 bytes gives
   * only a half-word. Anything else, including no reply, gives -1.
   */
  private int requestOptions(int option) {
    Mx10Message cfg =
        protocol.request(
            Mx10Origin.NETWORK,
            10,
            Mx10MessageType.REQ,
            new int[] {this.sessionId, option & 0xFF, option >> 8});
    int mask = -1;
    if (cfg != null) {
      int length = cfg.count();
      if (length >= 8) {
        mask = cfg.readWord(4);
      } else if (length >= 6) {
        mask = cfg.readHalfWord(4);
      }
    }
    return mask;
  }

  /**
   * Messages shorter than 6 bytes are dropped. Otherwise the port and error code are only logged.
   */
  private void handleSystemError(Mx10Message msg) {
    if (msg.count() < 6) {
      return;
    }
    msg.readHalfWord(0);
    int port = msg.readHalfWord(2);
    int error = msg.readHalfWord(4);
    LOG5.warning("System error " + error + " on port " + port);
  }

  /**
   * Only replies of exactly 10 bytes are used. They hold the port at 2, a 32-bit flags word at 4
   * and a half-word value at 8.
   */
  private void handleTrackConfig(Mx10Message msg) {
    if (msg.count() != 10) {
      return;
    }
    int port = msg.readHalfWord(2);
    int flags = msg.readWord(4);
    broadcastState(port, msg.readHalfWord(8), flags);
  }

  /**
   * The address selects the vehicle sub-message. Unknown ones are logged at INFO.
   */
  private void handleVehicleMessage(Mx10Message msg) {
    int subTyp = msg.getAddress();
    switch (subTyp) {
      case 0:
        handleVehicleState(msg);
        break;
      case 1:
        handleVehicleMode(msg);
        break;
      case 2:
        handleVehicleSpeed(msg);
        break;
      case 3:
        handleVehicleFunctions(msg);
        break;
      case 4:
        handleVehicleFunction(msg);
        break;
      case 0x10:
        handleVehicleAddress(msg);
        break;
      default:
        if (LOG5.isLoggable(Level.INFO)) {
          LOG5.info(msg.toString());
        }
    }
  }

  /**
   * A nonzero configuration result from another session drops the local mappings for that address.
   */
  private void handleVehicleAddress(Mx10Message msg) {
    int src = msg.getCode();
    if (src == this.sessionId) { // Discard my data
      return;
    }
    int address = msg.readHalfWord(0);
    int cfgResult = msg.readHalfWord(2);

    if (cfgResult != 0) {
      refreshVehicle(address);
    }
  }

  /**
   * The address is masked to its low 14 bits, so 0xC003 becomes 3. The function change is applied
   * to every vehicle at that address.
   */
  private void handleVehicleFunction(Mx10Message msg) {
    if (msg.count() < 6) {
      LOG5.warning("Vehicle function message to small");
      return;
    }
    int address = msg.readHalfWord(0) & 0x3FFF;
    int fno = msg.readHalfWord(2);
    boolean on = msg.readHalfWord(4) != 0;
    writeFunctionsForCollection(getVehiclesAt(address), address, fno, on);
  }

  /**
   * A 32-bit function word from offset 2 is passed on together with 0x20 and 0.
   */
  private void handleVehicleFunctions(Mx10Message msg) {
    if (msg.count() < 6) {
      LOG5.warning("Vehicle functions message to small");
      return;
    }
    int address = msg.readHalfWord(0) & 0x3FFF;
    int data = msg.readWord(2);
    sendFunctionBits(address, data, 0x20, 0);
  }

  /**
   * A mode change from another session forces the vehicles at that address to be set up again.
   */
  private void handleVehicleMode(Mx10Message msg) {
    if (msg.count() < 5) {
      LOG5.warning("Vehicle mode message to small");
      return;
    }
    int src = msg.getCode();
    if (src == this.sessionId) { // Discard my data
      return;
    }
    int address = msg.readHalfWord(0) & 0x3FFF;
    refreshVehicle(address);
  }

  /**
   * The low 10 bits are the speed and bits 10 and 11 are the mode. For example, 0x0C20 gives speed
   * 32 and mode 3, which means backward. Modes 0 and 3 set speed and direction, while modes 1 and
   * 2 change only the speed.
   */
  private void handleVehicleSpeed(Mx10Message msg) {
    if (msg.count() < 6) {
      LOG5.warning("Vehicle speed message to small");
      return;
    }
    int dcc = msg.readHalfWord(0) & 0x3FFF;
    int val = msg.readHalfWord(2);
    int speed = val & 0x3FF;
    int mode = (val >> 10) & 0x3;
    ImmutableSet<? extends Locomotive> locs = getVehiclesAt(dcc);
    if (locs.isEmpty()) {
      return;
    }
    if (mode == 0 || mode == 3) {
      Direction dir = (mode != 0) ? Direction.BACKWARD : Direction.FORWARD;
      for (Locomotive l : locs) {
        int step = Mx10Encoder.speedValue(l.getController(), speed);
        setItemValueMode(l, step, dir);
      }
    } else {
      for (Locomotive l : locs) {
        int step = Mx10Encoder.speedValue(l.getController(), speed);
        updateItem(l, step);
      }
    }
  }

  private void handleVehicleState(Mx10Message msg) {
    if (msg.count() < 8) {
      LOG5.warning("Vehicle state message to small");
      return;
    }
  }

  @Override
  public void flush() {
    if (setSystemFlags(0, 1)) {
      LOG5.config("GO");
    }
  }

  /**
   * Clearing the mappings means every vehicle goes through initVehicle's full set-up again.
   */
  @Override
  protected void initializeDevices() {
    this.protocol.closeOnce();
    this.listeners.clear();
  }

  /**
   * The order is: discard pending input, wait 100 ms, read the four module info types, then set
   * network flags. Only if that succeeds does it check the option mask and send the client name.
   * Then it probes 64 data codes and finally reads power.
   */
  @Override
  protected void initLocomotives() throws IOException {
    this.protocol.flushInput();
    Sleeper.sleepMillis(100);
    requestModuleInfo(1);
    requestModuleInfo(2);
    requestModuleInfo(3);
    requestModuleInfo(4);
    boolean go = setNetworkFlags(1, 0x70);
    if (go) {
      checkOptionMask();
      sendVehicleName(0xC200, "TrackDesk 4.1");
    }
    for (int i = 0x5040; i <= 0x507F; i++) { // Check for MX8 existence
      int data = requestDataValue(i);
      if (data > 0) {
        System.out.println(TextFormatter.toHexLong(i, 2, "MX8 #") + " = " + data);
      }
    }
    requestLongInfo();
  }

  @Override
  protected void initFeedbacks() {
    onFeedbacksRead();
    LOG5.fine("All feedbacks have been read");
  }

  /**
   * The keep-alive timer starts only after the superclass start-up has finished.
   */
  @Override
  protected void afterStart() {
    super.afterStart();
    startKeepAlive();
  }

  /**
   * The timer stops before the superclass clears the queue.
   */
  @Override
  protected void clearQueue() {
    stopKeepAlive();
    super.clearQueue();
  }

  /**
   * Empty hook, run by initFeedbacks.
   */
  public void onFeedbacksRead() {}

  /**
   * Called through KeepAliveTask. An I/O failure stops the timer and passes the exception to
   * handleIOException. Any other exception is only logged.
   */
  void sendKeepAlive() {
    try {
      this.protocol.post(
          Mx10Origin.NETWORK,
          0,
          Mx10MessageType.EVT,
          44990,
          0,
          0,
          0x70,
          0,
          0x01,
          0);
    } catch (IOException exc) {
      stopKeepAlive();
      handleIOException(exc);
    } catch (Exception exc) {
      LOG5.severe("Unexpected exception in timer task:" + exc);
    }
  }

  @Override
  protected Outcome writeAccessory(ProtocolDevicePair dp, boolean on) {
    Address2 item = dp.getDevice();
    int dcc = item.getNumber();
    // Numbers of 0 or less, and failed sends, return FAILED.
    if (dcc > 0) {
      // Converts to a 0-based index with the offset applied, then splits it into a base address (4
      // per address) and a port pair shifted left by one. For example, number 7 with offset 0
      // gives index 6, address 0x3001 and data 4, or 5 when green.
      dcc = dcc + this.addressOffset - 1;
      int address = (dcc >> 2) + 0x3000;
      int data = (dcc & 3) << 1;
      if (item.getDirection().isGreen()) {
        data |= 0x1;
      }
      if (protocol.send(Mx10Origin.ACCESSORY, 4, Mx10MessageType.CMD, address, data, on ? 1 : 0)) {
        return Outcome.SUCCEEDED;
      }
    }
    return Outcome.FAILED;
  }

  @Override
  protected ProtocolDevicePair createAccessoryState(Address2 p, int state, Controller sid) {
    return new ProtocolDevicePair(sid.getProtocol(), p);
  }

  @Override
  public void setTimeout(int millis) {}

  /**
   * Only events and acknowledgements are routed here. Messages of any other type are ignored.
   */
  final void handleMessage(Mx10Message msg) {
    Mx10MessageType type = msg.getMessageType();
    if (type.isEvent() || type.isAck()) {
      Mx10Origin src = msg.getSource();
      switch (src) {
        case SYSTEM:
          handleSystemMessage(msg);
          break;
        case ACCESSORY:
          dispatchMessage(msg);
          break;
        case VEHICLE:
          handleVehicleMessage(msg);
          break;
        case CONFIG:
          handleConfigMessage(msg);
          break;
        case DATA:
          handleDataMessage(msg);
          break;
        case INFO:
          handleInfoMessage(msg);
          break;
        case LONG_INFO:
          handleLongInfoMessage(msg);
          break;
        case NETWORK:
          handleNetworkMessage(msg);
          break;
        case TRACK_CONFIG:
          handleTrackConfig(msg);
          break;
        default:
          if (LOG5.isLoggable(Level.CONFIG)) {
            LOG5.config(msg.toString());
          }
      }
    }
  }

  /**
   * Reads every address in the vehicle's assignment chain, then drops its mapping.
   */
  @Override
  public void sendMessage(Locomotive loc) {
    for (Address a = loc.getAssignment(); a != null; a = a.getNext()) {
      a.getValue();
    }
    this.listeners.remove(loc);
  }

  /**
   * On the first track position the value goes to handleService. On the main track a vehicle needs
   * an address above 0. WRITE_BYTE passes the index as the value and the command value as the
   * configuration field. READ_BYTE sends a track-config request for the address and index.
   */
  @Override
  public void sendRequest(Locomotive loc, TrackPosition prg, ConfigurationCommand cmd) throws IOException {
    if (prg.isFirst()) {
      handleService(prg.getType(), cmd.getUnsignedValue());
    } else if (prg.isMain()) {
      Address a = loc.getAssignment();
      int dccAddress = (a != null) ? a.getValue() : 0;
      if (dccAddress > 0) {
        int index = prg.getIndex();
        switch (cmd.getAction()) {
          case WRITE_BYTE:
            writeVehicleConfig(dccAddress, index, cmd.getUnsignedValue());
            break;
          case READ_BYTE:
            requestTrackConfig(dccAddress, index);
            break;
          default:
        }
      }
    }
  }

  @Override
  public final void sendMessageWithHandler(final Locomotive loc, final BitVector bv) throws IOException {
    writeFunctionGroups(loc, bv);
  }

  @Override
  public void sendPacket(final Controller s) {}

  @Override
  public void sendPacketWithDataAndRetry(final Controller s, StateValue value, int tc) {
    // an accessory of the MX8 output type goes to the MX8 modules probed at 0x5040..0x507F,
    // which sendAccessoryFunctions addresses
    if (s.getDeviceType().isMx8()) {
      sendAccessoryFunctions(s, value);
    } else {
      super.sendPacketWithDataAndRetry(s, value, tc);
    }
  }

  /**
   * The address is cut to 14 bits, and initVehicle runs before the speed is sent. For example,
   * stop plus reverse gives 0x8400, sent as bytes 0x00 and 0x84.
   */
  @Override
  protected boolean setSpeedStep(LocSpeedInfo p, int step) throws IOException {
    ProtocolAddress mode = p.getDecoder();
    int dccAddress = p.getIndex() & 0x3FFF;
    initVehicle(p.getMessage(), mode, dccAddress);
    // Stop is sent as 0x8000 and ignores the step. Bit 10 (0x0400) marks backward, the same bit the
    // receive side reads as part of the mode (handleVehicleSpeed: mode 0 forward, 3 backward).
    int data = p.isStop() ? 0x8000 : Mx10Encoder.functionBits(mode, step);
    if (p.isReverse()) {
      data |= 0x0400;
    }
    return protocol.send(
        Mx10Origin.VEHICLE, 2, Mx10MessageType.CMD, dccAddress, data & 0xFF, data >> 8, 0, 0);
  }

  /**
   * Sends only the functions whose bit in bv differs from the current profile and whose table
   * entry exists. Returns true if any of those sends succeeded, and false when nothing changed.
   */
  @Override
  protected boolean setFunctionGroup(
      final Locomotive loc, final int address, final BitVector bv, int fn) throws IOException {
    ProtocolAddress mode = loc.getController();
    int steps = resolveCount(mode);
    initVehicle(loc, mode, address);
    IndexedTable functions = loc.getFunctions();
    BitVector current = loc.getSpeedProfile();
    boolean ok = false;
    if (fn == 0) {
      // Group 0 covers up to min(flag, steps) functions, limited to one more than the number of
      // table entries.
      int size = Math.min(mode.getFlag(), steps);
      int n = Math.min(functions.size() + 1, size);
      for (int i = 0; i < n; i++) {
        if (functions.get(i) != null) {
          boolean on = bv.getBit(i);
          if (current.getBit(i) != on) {
            ok |= setVehicleFunction(address, i, on);
          }
        }
      }
    } else {
      // For example, with fn 5 and size 4 in first-last mode, function 8 goes out as number 0 and
      // functions 5 to 7 as numbers 1 to 3. In normal mode functions 5 to 8 go out as 0 to 3.
      ProtocolAddress.AddressSkipMode skip = mode.getSkipMode();
      int size = Math.min(mode.getSteps(), steps);
      if (skip.isFirstLast()) {
        // The last function of the range is sent as function 0
        int segment = fn + size - 1;
        if (functions.get(segment) != null) {
          boolean on = bv.getBit(segment);
          if (current.getBit(segment) != on) {
            ok |= setVehicleFunction(address, 0, on);
          }
        }
        size--;
      }
      int segment = skip.isNormal() ? 0 : 1;
      for (int i = 0; i < size; i++) {
        if (functions.get(fn) != null) {
          boolean on = bv.getBit(fn);
          if (current.getBit(fn) != on) {
            ok |= setVehicleFunction(address, segment + i, on);
          }
        }
        fn++;
      }
    }
    return ok;
  }

  /**
   * The inverse of the 0x3200 range in handleAccessoryMessage. For example, address 5 with offset
   * 0 is sent to 0x3204.
   */
  @Override
  protected boolean setAccessoryBits(final Controller sid, int address, int data) {
    address = address + 0x3200 + this.addressOffset - 1;
    return protocol.send(Mx10Origin.ACCESSORY, 4, Mx10MessageType.CMD, address, 0, data);
  }

  /**
   * The reply is used only if it has at least 6 bytes and echoes the same 14-bit address. Its
   * 32-bit word at 2 then sets the vehicle's functions.
   */
  @Override
  public void readVehicle(final Locomotive loc) {
    Address address = loc.getAssignment();
    if (address == null) {
      return;
    }
    int dcc = address.getValue() & 0x3FFF;
    Mx10Message msg =
        protocol.request(
            Mx10Origin.VEHICLE, 3, Mx10MessageType.REQ, new int[] {dcc});
    if (msg != null && msg.count() >= 6) {
      if (msg.readHalfWord(0) == dcc) {
        writeFunctionsAt(loc,  msg.readWord(2), 0x20, 0);
      }
    }
  }

  /**
   * Returns true for any reply at all, even one that handleTrackConfig then ignores because it is
   * not 10 bytes long.
   */
  public final boolean requestTrackConfig(int port, int cfg) {
    Mx10Message msg =
        protocol.request(
            Mx10Origin.TRACK_CONFIG,
            8,
            Mx10MessageType.CMD,
            new int[] {
              this.sessionId,
              port & 0xFF,
              port >> 8,
              cfg & 0xFF,
              (cfg >> 8) & 0xFF,
              (cfg >> 16) & 0xFF,
              cfg >> 24
            });
    if (msg != null) {
      handleTrackConfig(msg);
      return true;
    }
    return false;
  }

  /**
   * The closing network message is posted only once a session is known, and always before the
   * superclass closes.
   */
  @Override
  public void close() throws IOException {
    int session = this.sessionId;
    if (session != 0) {
      this.protocol.post(
          Mx10Origin.NETWORK, 7, Mx10MessageType.CMD, session);
    }
    super.close();
  }

  /**
   * The address is sent as two bytes, the value as four and the configuration as two, low byte
   * first.
   */
  public final boolean writeVehicleConfig(int dcc, int val, int cfg) {
    return protocol.send(
        Mx10Origin.TRACK_CONFIG,
        9,
        Mx10MessageType.CMD,
        this.sessionId,
        dcc & 0xFF,
        dcc >> 8,
        val & 0xFF,
        (val >> 8) & 0xFF,
        (val >> 16) & 0xFF,
        val >> 24,
        cfg & 0xFF,
        cfg >> 8);
  }

  /**
   * The controller state is sent first, then one message per chain entry. Entries numbered 0 or
   * below are skipped. The first failed send stops the walk.
   */
  public void sendAccessoryFunctions(final Controller s, StateValue state) {
    AddressChain chain = s.addressChainFor(state);
    sendToController(s, state);
    while (chain != null) {
      int n = chain.getNumber() - 1;
      if (n >= 0) {
        // Chain number 20 gives n = 19, address 0x5041 + 1 = 0x5042 and data (19 & 0xF) << 1 = 6,
        // plus 1 when green.
        int address = (n >>> 4) + 0x5041; // One address belongs to 16 states
        int data = (n & 0xF) << 1;
        if (chain.getDirection().isGreen()) {
          data |= 1;
        }
        if (!protocol.send(Mx10Origin.ACCESSORY, 4, Mx10MessageType.CMD, address, data, 1)) {
          return;
        }
      }
      chain = chain.getNext();
    }
  }

  /**
   * Port 0 selects all ports, and flags 4 is the value handleSystemControl reads as STOP.
   */
  @Override
  public void stop() {
    if (setSystemFlags(0, 4)) {
      LOG5.config("STOP");
    }
  }

}
