package app.control.session;

import app.control.AbstractDecoderController;
import app.control.DecoderMappings;
import app.control.LocSpeedInfo;
import app.control.Outcome;
import app.control.PowerState;
import app.control.Scheduler;
import app.control.StreamPair;
import app.control.SwitchData;
import app.control.TaskExecutor;
import app.control.VehicleInfo;
import app.device.model.DeviceGroup;
import app.project.Version;
import app.railway.control.AccessoryState3;
import app.railway.control.Address;
import app.railway.control.Address2;
import app.railway.control.AddressChain;
import app.railway.control.Assignable;
import app.railway.control.BitVector;
import app.railway.control.ConfigurationCommand;
import app.railway.control.Controller;
import app.railway.control.TrackPosition;
import app.railway.control.Direction;
import app.railway.control.Locomotive;
import app.railway.control.Reservation;
import app.railway.control.Segment2;
import train.net.protocol.DecoderProtocol;
import train.net.protocol.ProtocolAddress;
import train.net.protocol.Protocol;
import app.railway.control.TrackType;
import app.util.Sleeper;
import app.util.Values;

import java.io.EOFException;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class AbstractStation.
 */
public abstract class AbstractStation extends AbstractDecoderController<SwitchData> {

  /** The Constant log. */
  private static Logger log2 = Logger.getLogger(AbstractStation.class.getName());

  /** The programming support. */
  private final boolean progTrackMode;

  /** The time table with active periodic events. */
  private final Scheduler eventTimer;

  /** The decoder mappings, if automatic sending is enabled. */
  private final DecoderMappings accessoryQueue2;

  /** The locomotive command queue. */
  private final TaskExecutor locoQueue;

  /** The power lock. */
  private final Object powerLock = new Object();

  /** Active information. */
  private final EnumSet<AlertType> activeInfo = EnumSet.noneOf(AlertType.class);

  /** Protocol instance. */
  private final P50xSession protocol;

  /** The event period. */
  private final int eventPeriod;

  /** Whether accessory reservations are supported. */
  private final boolean extendedFunctions;

  /** The number of additional functions. */
  private final int functionCount;

  /**
   * Instantiates a new p 50 x interface.
   */
  protected AbstractStation(StreamPair ps, BaseStation cs, int nfun, boolean translation, boolean autosend, boolean pt) {
    // 9999 and 2048 match the bounds that the loco and accessory address checks below use.
    super(cs, 9999, 2048);
    // Validated before the session is built from it.
    cs.clear();
    this.protocol = new P50xSession(ps, cs);
    // Present only when hasVehicles() was true at construction. The speed and function methods
    // submit to it without a null check.
    this.locoQueue = hasVehicles() ? new TaskExecutor("Locomotive Queue IB") : null;
    this.eventPeriod = cs.getListener();
    // No timer when the period is zero or negative. startEventTimer and stopEventTimer both
    // tolerate null.
    this.eventTimer = eventPeriod > 0 ? new Scheduler("Event timer", 8) : null;
    this.accessoryQueue2 = autosend ? new DecoderMappings() : null;
    this.functionCount = nfun;
    this.extendedFunctions = translation;
    this.progTrackMode = pt;
  }

  /**
   * Returns the version contained in the specified data packet.
   *
   * @param data the data
   * @param firstidx the first index where version bytes are found
   * @param vcount the number of version bytes
   * @return the version
   */
  public final static Version decodeAddress(byte[] data, int firstidx, int vcount) {
    switch (vcount) {
      case 2:
        // Two and three version bytes are passed as signed bytes. Only the fourth is masked to 0
        // to 255. Other counts return null, and the bytes from firstidx to firstidx + vcount - 1
        // must exist.
        return Version.of(data[firstidx], data[firstidx + 1]);
      case 3:
        return Version.of(data[firstidx], data[firstidx + 1], data[firstidx + 2]);
      case 4:
        return Version.of(data[firstidx], data[firstidx + 1], data[firstidx + 2],
            data[firstidx + 3] & 0xff);
      default:
        return null;
    }
  }

  /**
   * Sends the specified command to the central unit and reads the response line. If a "Busy" error
   * was reported, will retry up to three times.
   *
   * @param cmd the command text
   * @param duration the wait time in ms
   * @return the response String
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private String sendText(String cmd, int duration) throws IOException {
    int wt = 0;
    String response = "";
    // At most three attempts. The last reply is returned even if it is still "Busy".
    while (wt < 3) {
      response = protocol.sendTextAndRead(cmd, duration);
      if (!response.equalsIgnoreCase("Busy")) {
        break;
      }
      wt++;
      log2.config("Busy");
      Sleeper.sleepMillis(250);
    }
    return response;
  }


  /**
   * Sends the specified CV command for the decoder with the specified address. If a "Busy" error
   * was reported, will retry up to three times. Reports an invalid value if a problem was reported.
   *
   * @param cmd the command
   * @param address the decoder address
   * @param cv the CV number
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private void writeCv(LocoCommand cmd, int address, int cv) throws IOException {
    int wt = 0;
    ErrorCode code = ErrorCode.NONE;
    while (wt < 3) {
      // The CV number goes low byte first. Example: cv 513 is sent as {1, 2}.
      code = protocol.sendCommandWithArray(cmd, address, new int[] {cv & 0xff, cv >>> 8});
      if (!code.isBusy()) {
        break;
      }
      wt++;
      log2.config("Busy");
      Sleeper.sleepMillis(250);
    }
    // A reportable error is reported as value -1 for this CV.
    if (code.isReportable()) {
      setFunctionValue(address, cv, -1);
      broadcastState(address, cv, -1);
    }
  }

  /**
   * Updates the decoder mapping for the specified decoder and sets the locomotive protocol if the
   * mapping is new or changed.
   *
   * @param decoder the decoder
   * @param addr the protocol address
   * @param slot the slot number
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private void sendAccessory(Segment2 decoder, ProtocolAddress addr, int slot) throws IOException {
    // The loco configuration is sent only when the mapping is new or changed; an unchanged
    // (VALID) mapping sends nothing.
    DecoderMappings.MappingChange code = accessoryQueue2.update(decoder, addr);
    if (!code.isValid()) {
      setLocoProtocol(slot, addr);
    }
  }

  private void sendPomCommand(String cmd, int address, int cv, int value) throws IOException {
    // Produces text such as "PD 3,29,6".
    String line = cmd + address + "," + cv + "," + value;
    String rs = sendText(line, 1000);
    // An empty reply is treated as success, the same as "Ok".
    if (!rs.isEmpty() && !rs.equalsIgnoreCase("Ok")) {
      setFunctionValue(address, cv, -1);
      broadcastState(address, cv, -1);
    }
    if (log2.isLoggable(Level.CONFIG)) log2.config(line + " = " + rs);
  }

  /**
   * Updates the information flags from the specified status bits.
   *
   * @param fl the status bits
   * @return true, if any flag changed
   */
  private boolean updateStatusFlags(long fl) {
    boolean changed = false;
    synchronized (activeInfo) {
      // The whole update runs under one lock, so readers never see half of the new flag set.
      changed |= setInfoFlag(AlertType.HOT, (fl & 0x2000) != 0);
      changed |= setInfoFlag(AlertType.INT_SHORT, (fl & 0x400) != 0);
      changed |= setInfoFlag(AlertType.EXT_SHORT, (fl & 0x100) != 0);
      changed |= setInfoFlag(AlertType.PT_SHORT, (fl & 0x1000) != 0);
      changed |= setInfoFlag(AlertType.RS_SHORT, (fl & 0x800) != 0);
      changed |= setInfoFlag(AlertType.RS232_OVERFLOW, (fl & 0x20000) != 0);
      changed |= setInfoFlag(AlertType.MEMORY, (fl & 0x40000) != 0);
    }
    return changed;
  }

  /**
   * Writes the specified number of bytes into the central station.
   *
   * @param cmd the command
   * @param loc the locomotive address or the CV number in programming mode
   * @param val the value
   * @param len the string length
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private ErrorCode writeBytes(LocoCommand cmd, int loc, int val, int len) throws IOException {
    // Eight bits or fewer go as a single byte, so any higher bits of val are dropped.
    if (len <= 8) {
      return protocol.sendCommandWithTwoBytes(cmd, loc, val & 0xff);
    }
    // Rounds up to whole bytes, least significant byte first. Example: len 16, val 0x1234 gives
    // {0x34, 0x12}. len 9 already needs two bytes.
    int numBytes = (len + 8 - 1) / 8;
    int[] data = new int[numBytes];
    for (int i = 0; i < numBytes; i++, val >>>= 8)
      data[i] = val & 0xff;
    return protocol.sendCommandWithArray(cmd, loc, data);
  }

  /**
   * Returns the reservation state for the specified flag, or null if reservations are not
   * supported.
   */
  private final Reservation toSpeedSteps(boolean value) {
    // null means reservations are not supported, not that the accessory is free.
    return !extendedFunctions ? null : value ? Reservation.RESERVED : Reservation.FREE;
  }

  /**
   * Handle a command station status event.
   *
   * @param fl the flags
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private final void handleStatus(long fl) throws IOException {
    boolean changed = false;
    int res = protocol.sendCommandReadInt(LocoCommand.STATUS);
    log2.fine("Status retrieved");
    boolean poweron = (res & 8) != 0;
    if (poweron) {
      log2.fine("POWER ON");
      // Releases any thread in waitPowerOff as soon as power is reported on.
      wakeWaiters();
    }
    dispatch(poweron ? PowerState.GO : PowerState.STOP);
    synchronized (activeInfo) {
      changed |= updateStatusFlags(fl);
      // Runs after updateStatusFlags, so the HOT state from the status reply overrides bit 0x2000
      // of the event bits.
      changed |= setInfoFlag(AlertType.HOT, (res & 4) != 0);
      changed |= setInfoFlag(AlertType.HALTED, (res & 16) != 0);
    }
    if (changed) {
      reportStatus();
    }
  }

  /**
   * Sends the specified CV value for the decoder with the specified address. If a "Busy" error was
   * reported, will retry up to three times. Reports an invalid value if a problem was reported.
   *
   * @param cmd the command
   * @param address the decoder address
   * @param cv the CV number
   * @param vl the CV value
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private void writeCvValue(LocoCommand cmd, int address, int cv, int vl) throws IOException {
    int wt = 0;
    ErrorCode code = ErrorCode.NONE;
    while (wt < 3) {
      code = protocol.sendCommandWithArray(cmd, address, new int[] {cv & 0xff, cv >>> 8, vl});
      if (!code.isBusy()) {
        break;
      }
      wt++;
      log2.config("Busy");
      Sleeper.sleepMillis(250);
    }
    if (code.isReportable()) {
      setFunctionValue(address, cv, -1);
      broadcastState(address, cv, -1);
    }
  }

  /**
   * Sets the light of the specified locomotive, either through a queued speed info or directly.
   *
   * @param loc the locomotive
   * @param addr the locomotive address
   * @param on the light state
   * @return true, if the command was sent
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private boolean sendLight(Locomotive loc, int addr, boolean on) throws IOException {
    // A moving locomotive gets the light through the queued speed info, so speed and direction are
    // sent together with it. Otherwise LOK is sent with speed 0 and flags 96 or 112, which always
    // carry bit 32 and add 16 for light on.
    if (loc.getPriority() != 0) {
      locoQueue.submit(new SendStatusTask(this, LocSpeedInfo.createWithFlag(loc, addr, on)));
      return true;
    }
    return sendLocoCmd(addr, 0, on ? 112 : 96);
  }

  /**
   * Reads the byte with the specified CV number. In programming mode, the PT_DCCRD command is used
   * and if a "Busy" error was reported, will retry up to three times. Otherwise the PTRD text
   * command is used.
   *
   * @param address the decoder address
   * @param cv the CV number
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private void readProgByte(int address, int cv) throws IOException {
    if (progTrackMode) {
      int wt = 0;
      ErrorCode code = ErrorCode.NONE;
      while (wt < 3) {
        code = protocol.sendCommandWithByte(LocoCommand.PT_DCCRD, cv);
        if (!code.isBusy()) {
          break;
        }
        wt++;
        log2.config("Busy");
        Sleeper.sleepMillis(500);
      }
      if (code.isReportable()) {
        setFunctionValue(address, cv, -1);
        broadcastState(address, cv, -1);
      }
    } else {
      String cmd = "PTRD " + cv;
      // Reading on the programming track takes far longer than writing, hence the 12 s wait here
      // against 2 s for PTWD.
      String response = sendText(cmd, 12000);
      int idx = response.indexOf("=");
      // The value is the text before the first '=' (or the whole reply), trimmed. Unparsable text
      // becomes -1.
      int value = Values.parseInt((idx < 0 ? response : response.substring(0, idx)).trim(), -1);
      setFunctionValue(address, cv, value);
      broadcastState(address, cv, value);
      if (log2.isLoggable(Level.CONFIG)) log2.config(cmd + " = " + response);
    }
  }

  /**
   * Writes the byte with the specified CV number with the PT_DCCWD command in programming mode. If
   * an "Busy" error was reported, will retry up to three times. Triggers a verify action if a
   * problem was reported.
   *
   * @param cv the decoder address CV
   * @param vl the CV value
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private void writeProgByte(int address, int cv, int vl) throws IOException {
    if (progTrackMode) {
      int wt = 0;
      ErrorCode code = ErrorCode.NONE;
      while (wt < 3) {
        code = protocol.sendCommandWithTwoBytes(LocoCommand.PT_DCCWD, cv, vl);
        if (!code.isBusy()) {
          break;
        }
        wt++;
        log2.config("Busy");
        Sleeper.sleepMillis(500);
      }
      if (code.isReportable()) {
        setFunctionValue(address, cv, -1);
        broadcastState(address, cv, -1);
      }
    } else {
      String cmd = "PTWD " + cv + "," + vl;
      String response = sendText(cmd, 2000);
      int value;
      // Only an exact "Ok" counts as written. The written value is then reported without reading
      // it back.
      if (response.equalsIgnoreCase("Ok")) {
        value = vl;
      } else {
        value = -1;
      }
      setFunctionValue(address, cv, value);
      broadcastState(address, cv, value);
      if (log2.isLoggable(Level.CONFIG)) log2.config(cmd + " = " + response);
    }
  }

  /**
   * Queues a change of the listening state for the decoder with the specified address.
   *
   * @param addr the decoder address
   * @param b the new state
   */
  private void setListening(int addr, boolean b) {
    // Only decoder addresses 1 to 2047 are queued.
    if (addr > 0 && addr < 2048) {
      enqueue(addr, new P50XCommandTask(this, addr, b));
    }
  }

  /**
   * Stops the event time task and thus the status check.
   */
  private void stopEventTimer() {
    if (eventTimer != null && !eventTimer.isShutdown()) {
      eventTimer.shutdown(50);
      log2.fine("Event timer canceled");
    }
  }

  /**
   * Sends the specified locomotive command to the central unit, thereby setting the direction too.
   * 
   * @throws IOException
   */
  private ErrorCode sendDrive(int addr, int level, int flags) throws IOException {
    // Speed is kept to seven bits, so 130 is sent as 2. Flags go unchanged: 16 light, 32 forward.
    return protocol.sendCommandWithArray(LocoCommand.LOK, addr, new int[] {level & 127, flags});
  }

  /**
   * Refresh turnouts.
   *
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private void refreshTurnouts() throws IOException {
    // Event word layout: bits 0 to 10 address, 0x8000 green, 0x4000 extended, 0x2000 reservation.
    // createAccessoryState builds the same layout.
    for (int spc : protocol.readTurnoutEvents()) {
      int addr = spc & 0x7ff;
      AccessoryState3 lt = (spc & 0x8000) != 0 ? AccessoryState3.GREEN : AccessoryState3.RED;
      Reservation res = toSpeedSteps((spc & 0x2000) != 0);
      boolean ext = (spc & 0x4000) != 0;
      applyAccessoryAspect(addr, lt, DecoderProtocol.DEFAULT, ext, res);
    }
  }

  /**
   * Refresh the sensors.
   *
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private void refreshSensors() throws IOException {
    for (SensorEvent evt : protocol.readSensorEvents()) {
      setFunctionValue(evt.getModule(), evt.getValue());
    }
  }

  /**
   * Reads the function states of the specified locomotive from the station.
   *
   * @param loc the locomotive
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private void refreshFunctions(Locomotive loc) throws IOException {
    Address a = loc.getAssignment();
    if (a == null) return;
    int addr = a.getValue();
    // Addresses above 9999 are not read.
    if (addr <= 9999) {
      ProtocolAddress protocolAddress = loc.getController();
      int limit = resolveCount(protocolAddress);
      // fcount includes function 0, hence fcount - 1 for f1 to f8. Example: fcount 13 reads 8 bits
      // from FUNCSTS and 4 from FUNCXSTS, and skips FUNC34STS.
      int fcount = Math.min(protocolAddress.getFlag(), limit);
      if (fcount > 1) {
        int value = protocol.sendCommandReadResult(LocoCommand.FUNCSTS, addr, 1);
        int groupSize = Math.min(8, fcount - 1);
        writeFunctionsAt(loc, value, groupSize, 1);
      }
      // The extended groups are read only if the station was configured with that many extra
      // functions.
      if (fcount > 9 && functionCount > 0) {
        int value = protocol.sendCommandReadResult(LocoCommand.FUNCXSTS, addr, 1);
        int groupSize = Math.min(8, fcount - 9);
        writeFunctionsAt(loc, value, groupSize, 9);
      }
      if (fcount > 17 && functionCount > 8) {
        int value = protocol.sendCommandReadResult(LocoCommand.FUNC34STS, addr, 2);
        int groupSize = Math.min(16, fcount - 17);
        writeFunctionsAt(loc, value, groupSize, 17);
      }
    }
  }

  /**
   * Sends the specified locomotive command to the central unit, thereby setting the direction too.
   * 
   * @throws IOException
   */
  private boolean sendLocoCmd(int addr, int level, int flags) throws IOException {
    // Loops until the station stops reporting power off or no free loco slot. Power off waits for
    // the power lock (up to 5 s), and no free slot pauses 1 s. There is no retry limit.
    for (;;) {
      ErrorCode code = sendDrive(addr, level, flags);
      if (code == ErrorCode.XLKPOFF || code == ErrorCode.XNOLSPC) {
        if (code == ErrorCode.XLKPOFF)
          waitPowerOff();
        else
          sleep(1000);
      } else
        return code.isNone() || code == ErrorCode.XLKHALT || code == ErrorCode.XLKPOFF;
    }
  }

  /**
   * Refresh all blocks.
   *
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private void refreshBlocks() throws IOException {
    for (VehicleInfo block : protocol.readLockEvents()) {
      sendByProtocol(block, Protocol.NONE);
    }
  }

  /**
   * Handles a programming track result event and reports the CV value read.
   */
  private void handleCvResponse() throws IOException {
    int[] data = protocol.readPoints();
    int numElements = data != null ? data.length : 0;
    // No data is treated as a busy station and nothing is reported.
    if (numElements == 0) {
      log2.config("Busy");
      return;
    }
    ProgrammingResult rs = ProgrammingResult.fromCode(data[0]);
    if (rs.isError()) {
      log2.warning(rs.getMessage());
      return;
    } else {
      int posv;
      if (numElements < 2) {
        // A success code without a value byte is reported as -128. Address 0 and CV -1 are passed
        // because this event names no decoder.
        posv = -128;
      } else {
        int bits = data[1];
        log2.config("CV=" + bits);
        posv = bits;
      }
      setFunctionValue(0, -1, posv);
      broadcastState(0, -1, posv);
    }
  }

  /**
   * Start the event timer.
   */
  private void startEventTimer() {
    if (eventTimer != null && eventPeriod > 0) {
      eventTimer.schedule(eventPeriod, new PollTask(this));
    }
  }

  /**
   * Wake waiting threads.
   */
  private void wakeWaiters() {
    synchronized (powerLock) {
      powerLock.notifyAll();
    }
  }

  /**
   * Stops the loco queue.
   */
  private void stopLocoQueue() {
    if (locoQueue != null) {
      locoQueue.stop();
      log2.fine("Loc queue shut down");
    }
  }

  /**
   * Wait for power off.
   */
  private void waitPowerOff() {
    synchronized (powerLock) {
      try {
        // Bounded to 5 s so a missed notification only delays the retry loops.
        powerLock.wait(5000);
      } catch (InterruptedException ex) {
        log2.info("Power off lock interrupted");
        // Restores the interrupt flag for callers further up the stack.
        Thread.currentThread().interrupt();
      }
    }
  }

  private ErrorCode sendTurnout(int addr) throws IOException {
    return protocol.sendCommandWithByte(LocoCommand.TRNT, addr);
  }

  /**
   * Performs power on.
   *
   * @throws IOException Signals that an I/O exception has occurred.
   */
  @Override
  public final void flush() throws IOException {
    // Power on is dispatched only if the station accepted the command.
    if (sendFlag(LocoCommand.PWRON)) {
      dispatch(PowerState.GO);
    }
  }

  /**
   * Initializes the operations status structures.
   */
  @Override
  protected void initializeDevices() {
    protocol.closeOnce();
    if (accessoryQueue2 != null) {
      accessoryQueue2.clear();
    }
  }

  /**
   * Flushes the input and reads the version information.
   *
   * @throws IOException Signals that an I/O exception has occurred.
   */
  @Override
  protected void initLocomotives() throws IOException {
    // Stale input is discarded first so the version reply is not mixed with old bytes.
    protocol.flushInput();
    refreshSlotStatus();
  }

  @Override
  protected void initFeedbacks() throws IOException {
    turnOffSensors();
    pollSlots();
  }

  @Override
  protected void afterStart() {
    startEventTimer();
  }

  @Override
  protected void clearQueue() {
    // The event timer stops first so no event check is started while the queues are shut down.
    stopEventTimer();
    stopLocoQueue();
    super.clearQueue();
  }

  /**
   * Perform a request to retrieve events from the central unit.
   */
  public final void checkEvents() throws IOException {
    // Event bits as handled here: 8 power off, 0x4000 full status fetch, 4 sensors, 1 lock events,
    // 0x30 turnouts, 0x10000 programming track result. Power off is dispatched before any other
    // refresh.
    int cset = protocol.sendCommandReadInt(LocoCommand.EVENT);
    boolean poweroff = (cset & 8) != 0;
    if (poweroff) {
      dispatch(PowerState.STOP);
      log2.fine("POWER OFF");
    }
    if ((cset & 0x4000) != 0) {
      // handleStatus also applies these bits through updateStatusFlags, so the status bits are not
      // applied twice.
      handleStatus(cset);
    } else {
      boolean changed = updateStatusFlags(cset);
      if (changed) {
        reportStatus();
      }
    }
    if ((cset & 4) != 0 && hasFeedbacks()) {
      refreshSensors();
    }
    if ((cset & 1) != 0 && hasVehicles()) {
      refreshBlocks();
    }
    if ((cset & 0x30) != 0 && hasAccessories()) {
      refreshTurnouts();
    }
    if (progTrackMode && (cset & 0x10000) != 0) {
      handleCvResponse();
    }
  }

  /**
   * Reads all sensor modules, up to 128.
   * 
   * @throws IOException
   */
  public final void pollSlots() throws IOException {
    int count = getCurrentBlock().getCount();
    if (count > 0) {
      // Modules are numbered from 1 and capped at 128.
      int maxIdx = count;
      if (maxIdx > 128) {
        maxIdx = 128;
      }
      onSlotCount(maxIdx);
      for (int i = 0; i < maxIdx; i++)
        readSlot(i + 1);
    }
  }

  /**
   * Reports the active status information.
   */
  protected final void reportStatus() {
    String txt;
    synchronized (activeInfo) {
      // An empty set dispatches an empty text. Descriptions are joined without a separator, and
      // the dispatch runs outside the lock.
      if (activeInfo.isEmpty()) {
        txt = "";
        log2.warning("No info");
      } else {
        StringBuilder sb = new StringBuilder();
        for (AlertType it : activeInfo) {
          sb.append(it.getDescription());
        }
        txt = sb.toString();
        if (log2.isLoggable(Level.WARNING)) {
          log2.warning(txt);
        }
      }
    }
    sendGameEvent(DeviceGroup.create(txt));
  }

  /**
   * Runs the event task.
   */
  void runEventTask() {
    try {
      // I/O failures stop the timer, so polling ends until it is started again. Other exceptions
      // are only logged and polling goes on.
      checkEvents();
    } catch (EOFException ex) {
      stopEventTimer();
      handleIOException(ex);
    } catch (IOException ex) {
      stopEventTimer();
      log2.warning("Events could not be checked:" + ex);
      handleIOException(ex);
    } catch (Exception ex) {
      log2.severe("Unexpected exception in event timer task:" + ex);
    }
  }

  @Override
  protected final Outcome writeAccessory(SwitchData sw, boolean state) throws IOException {
    int address = sw.getValue();
    if (state) {
      // 0x4000 marks the requested state. The address bits from createAccessoryState pass through
      // unchanged.
      address |= 0x4000;
    }
    ErrorCode code;
    for (;;) {
      code = sendTurnout(address);
      if (code == ErrorCode.XPWOFF || code == ErrorCode.XNOTSPC || code == ErrorCode.XLOWTSP) {
        if (code == ErrorCode.XPWOFF)
          waitPowerOff();
        else
          sleep(500);
      } else
        return code.isNone() ? Outcome.SUCCEEDED : Outcome.FAILED;
    }
  }

  @Override
  protected final SwitchData createAccessoryState(Address2 a, int port, Controller p) {
    // Address is kept to eleven bits. The reserved bit is added only when reservations are
    // supported.
    int addr = a.getNumber() & 0x7ff;
    if (a.getDirection().isGreen()) {
      addr |= 0x8000;
    }
    if (extendedFunctions && p.getReservation().isReserved()) {
      addr |= 0x2000;
    }
    return SwitchData.of(addr);
  }

  /**
   * Reads the sensor module with the specified number.
   *
   * @param mode the module number
   * @throws IOException Signals that an I/O exception has occurred.
   */
  @Override
  public final void setTimeout(int mode) throws IOException {
    // Module numbers outside 1 to 128 are ignored.
    if (mode < 1 || mode > 128) {
      return;
    }
    onSlotCount(mode);
    readSlot(mode);
  }

  /**
   * Sets the locomotive configuration parameters selected from the specified protocol.
   *
   * @param slot the slot
   * @param prot the protocol
   * @throws IOException Signals that an I/O exception has occurred.
   */
  protected void setLocoProtocol(int slot, ProtocolAddress prot) throws IOException {
    int type = 0;
    int steps = -1;
    switch (prot.getProtocol()) {
      // Motorola is always configured with 14 steps, type 0. Unknown protocols keep type 0 with
      // their own step count.
      case MOTOROLA:
        steps = 14;
        break;
      case SELECTRIX:
        steps = prot.getNumber();
        type = 1;
        break;
      case DCC:
        steps = prot.getNumber();
        type = 2;
        break;
      case FMZ:
        steps = prot.getNumber();
        type = 3;
        break;
      default:
        steps = prot.getNumber();
        break;
    }
    setLocoConfig(slot, type, steps);
  }

  /**
   * Set the speed step level for the locomotive with the specified address.
   */
  @Override
  public final void sendMessageWithCount(Locomotive loc, int level, Direction direction) {
    int addr = getAddress((Assignable) loc);
    if (addr > 0 && addr <= 9999) {
      LocSpeedInfo ne = LocSpeedInfo.createWithDirection(loc, level, direction);
      locoQueue.submit(new SendStatusTask(this, ne));
    }
  }

  /**
   * Queues a task to set the specified function of the locomotive.
   */
  @Override
  public final void sendMessageWithFlag(Locomotive loc, int index, boolean value) {
    int add = getAddress((Assignable) loc);
    if (add > 0 && add <= 9999) {
      locoQueue.submit(new RequestTask(this, loc, index, value));
    }
  }

  /**
   * Sets the value at the specified CV number for the decoder with the specified address.
   */
  @Override
  public void sendRequest(Locomotive loc, TrackPosition prm, ConfigurationCommand cfg)
      throws IOException {
    Address adr = loc.getAssignment();
    int addr = adr != null ? adr.getValue() : 0;
    int cv = prm.getIndex();
    if (prm.isFirst()) {
      setSensorModules(prm.getIndex(), cfg.getUnsignedValue());
    } else if (prm.isMain()) {
      if (addr > 0) {
        if (cfg.isReadAction()) {
          // A main track read is only possible in programming mode, so otherwise a read does
          // nothing.
          if (progTrackMode)
            writeCv(LocoCommand.DCC_PDR, addr, cv);
        } else if (cfg.isWriteByte()) {
          int vl = cfg.getUnsignedValue();
          if (progTrackMode)
            writeCvValue(LocoCommand.DCC_PD, addr, cv, vl);
          else
            sendPomCommand("PD ", addr, cv, vl);
        }
      }
      // address is ignored if zero
    } else {
      if (cfg.isReadAction()) {
        readProgByte(addr, cv);
      } else if (cfg.isWriteByte()) {
        writeProgByte(addr, cv, cfg.getUnsignedValue());
      }
    }
  }

  /**
   * Queues a task to set the function bits of the locomotive.
   */
  @Override
  public final void sendMessageWithHandler(Locomotive loc, BitVector bits) {
    int add = getAddress((Assignable) loc);
    if (add > 0 && add <= 9999) {
      locoQueue.submit(new ReplyTask(this, loc, bits));
    }
  }

  /**
   * Loads all current orientations from the station.
   *
   * @throws IOException Signals that an I/O exception has occurred.
   */
  @Override
  public final void sendPacket(Controller c) throws IOException {
    AddressChain l = c.getAddressChain();
    while (l != null) {
      applyAddress(c, l.getNumber());
      l = l.getNext();
    }
  }

  public final void applyAddress(Controller controller, int address) throws IOException {
    // Only addresses 1 to 2047 are queried, the same range setListening accepts.
    if (address > 0 && address < 2048) {
      // A negative result means no reply, and the accessory state is left unchanged. Bit 1 selects
      // DCC over Motorola, bit 2 the reservation and bit 4 green.
      int vl = protocol.sendCommandReadResult(LocoCommand.TRNTSTS, address & 0x7ff, 1);
      if (vl >= 0) {
        DecoderProtocol prot = (vl & 1) != 0 ? DecoderProtocol.DCC : DecoderProtocol.MOTOROLA;
        Reservation res = toSpeedSteps((vl & 2) != 0);
        applyAccessoryAspect(address, (vl & 4) != 0 ? AccessoryState3.GREEN : AccessoryState3.RED, prot, false, res);
      }
    }
  }

  @Override
  public final void sendPacketWithOptions(Controller c, Reservation res) {
    if (extendedFunctions) {
      AddressChain t = c.getAddressChain();
      // Walks the chain until null, including the end element.
      while (t != null) {
        setListening(t.getAddress().getNumber(), res.isReserved());
        t = t.getNext();
      }
    }
  }

  /**
   * Sets the value at the specified CV number for the accessory decoder of the specified
   * controller.
   * 
   * @throws IOException
   */
  @Override
  public void sendPacketRequest(Controller prm, TrackPosition prm2,
      ConfigurationCommand cfg) throws IOException {
    AddressChain pom = prm.getAddressChain();
    int addr = pom != null ? pom.getNumber() : 0;
    int cv = prm2.getIndex();
    if (prm2.isFirst()) {
      setSensorModules(prm2.getIndex(), cfg.getUnsignedValue());
    } else if (prm2.isMain()) {
      if (progTrackMode) {
        // Accessory decoders are addressed zero-based, with 0x8000 set when the controller state
        // is not on. Address 0 is skipped, and outside programming mode main track access does
        // nothing.
        int idx = addr - 1;
        if (idx >= 0) {
          if (!prm.isActive()) {
            idx |= 0x8000;
          }
          if (cfg.isReadAction()) {
            writeCv(LocoCommand.DCC_PARX, idx, cv);
          } else if (cfg.isWriteByte()) {
            writeCvValue(LocoCommand.DCC_PAWX, idx, cv, cfg.getUnsignedValue());
          }
        }
      }
    } else {
      if (cfg.isReadAction()) {
        readProgByte(addr, cv);
      } else if (cfg.isWriteByte()) {
        writeProgByte(addr, cv, cfg.getUnsignedValue());
      }
    }
  }

  /**
   * Handles the specified service event.
   */
  @Override
  protected void handleService(TrackType c, int value) throws IOException {
    boolean on = value != 0;
    if (c.isService()) {
      if (progTrackMode) {
        protocol.sendCommand(on ? LocoCommand.PT_ON : LocoCommand.PT_OFF);
      } else {
        // Without programming mode the track is switched by text command.
        protocol.sendText(on ? "PT1" : "PT0");
      }
    } else if (on) {
      flush();
    }
  }

  protected abstract void handlePackets(List<byte[]> data);

  /**
   * Sends the specified flag command.
   *
   * @param c the command to send
   * @return true, if the command was successful
   * @throws IOException Signals that an I/O exception has occurred.
   */
  protected final boolean sendFlag(LocoCommand c) throws IOException {
    return !protocol.sendCommand(c).isReportable();
  }

  /**
   * Writes the specified number of bytes into the station.
   *
   * @param cmd the command
   * @param loc the locomotive address or the CV number in programming mode
   * @param val the value
   * @param len the string length
   * @throws IOException Signals that an I/O exception has occurred.
   */
  protected final boolean sendWithRetry(LocoCommand cmd, int loc, int val, int len)
      throws IOException {
    ErrorCode ec;
    for (;;) {
      ec = writeBytes(cmd, loc, val, len);
      if (ec == ErrorCode.XLKPOFF || ec == ErrorCode.XNOLSPC) {
        if (ec == ErrorCode.XLKPOFF)
          waitPowerOff();
        else
          sleep(1000);
      } else
        return ec.isNone() || ec == ErrorCode.XLKHALT || ec == ErrorCode.XLKPOFF;
    }
  }

  /**
   * Sets or clears the specified information flag.
   *
   * @param term the term to set
   * @param on true, if the flag is set, otherwise it is cleared
   * @return true, if the old flag state was different from the new state
   */
  protected final boolean setInfoFlag(AlertType term, boolean on) {
    synchronized (activeInfo) {
      // EnumSet add and remove return true only when membership changes, so repeating the same
      // state reports no change.
      return on ? activeInfo.add(term) : activeInfo.remove(term);
    }
  }

  /**
   * Sets the speed step. This method translates the speed steps depending of the protocol.
   *
   * @param ne the speed info to send
   * @param steps the speed steps
   * @return true, if the send operation was successful
   * @throws IOException Signals that an I/O exception has occurred.
   */
  @Override
  protected final boolean setSpeedSteps(LocSpeedInfo ne, int steps) throws IOException {
    // An emergency stop sends device speed 1; setSpeedStep translates any other step.
    return setSpeedStep(ne, ne.isStop() ? 1 : steps);
  }

  /**
   * Sets the locomotive function group values to the specified values.
   * 
   * @throws IOException
   */
  @Override
  protected final boolean setFunctionGroup(Locomotive nc, int groupIndex, BitVector bits, int size)
      throws IOException {
    ProtocolAddress protocolAddress = nc.getController();
    if (canSetSpeed()) {
      sendAccessory(nc, protocolAddress, groupIndex);
    }
    boolean changed = false;
    BitVector current = nc.getSpeedProfile();
    ProtocolAddress.AddressSkipMode skipMode = nc.getController().getSkipMode();
    // In default skip mode, or when starting at bit 0, bit `size` is the light and the window then
    // moves one bit on. In offset mode the light is read four bits further and the window does not
    // move. Any other mode sends no light.
    if (size == 0 || skipMode.isNormal()) {
      boolean q = bits.getBit(size);
      if (current.getBit(size) != q) {
        changed = sendLight(nc, groupIndex, q);
      }
      ++size;
    } else if (skipMode.isSkipFirst()) {
      int i4 = size + 4;
      boolean q = bits.getBit(i4);
      if (current.getBit(i4) != q) {
        // Counted as a change even if the light command fails, unlike the branch above.
        sendLight(nc, groupIndex, q);
        changed = true;
      }
    }
    // totalFunctions is the number of function bits after the first group of eight. Examples:
    // functionCount 0 sends only FUNC. 8 adds FUNCX. 12 leaves 4, so FUNC34 carries 4 bits in one
    // byte. 24 or more caps FUNC34 at 16 bits.
    int totalFunctions = functionCount + 8;
    int bitCount = 8;
    // Each group is sent only when its bits differ from the locomotive's current bits, so an
    // unchanged group costs no traffic.
    int closure = (int) bits.getBits(size, bitCount);
    if (current.getBits(size, bitCount) != closure) {
      changed |= sendWithRetry(LocoCommand.FUNC, groupIndex, closure, bitCount);
    }
    size += 8;
    totalFunctions -= 8;
    if (totalFunctions > 0) {
      bitCount = 8;
      int state = (int) bits.getBits(size, bitCount);
      if (current.getBits(size, bitCount) != state) {
        changed |= sendWithRetry(LocoCommand.FUNCX, groupIndex, state, bitCount);
      }
      size += 8;
      totalFunctions -= 8;
      if (totalFunctions > 0) {
        bitCount = Math.min(totalFunctions, 16);
        int nmask = (int) bits.getBits(size, bitCount);
        if (current.getBits(size, bitCount) != nmask) {
          changed |= sendWithRetry(LocoCommand.FUNC34, groupIndex, nmask, bitCount);
        }
      }
    }
    return changed;
  }

  /**
   * Send the accessory state to the station using the TRNTX command. Retries while the station
   * reports power off or no space. Returns true if the action was performed, otherwise false.
   *
   * @param controller the controller
   * @param addr the accessory address
   * @param state the accessory state bits
   * @return true if the turnout or signal state could be set
   * @throws IOException Signals that an I/O exception has occurred.
   */
  @Override
  protected final boolean setAccessoryBits(Controller controller, int addr, int state)
      throws IOException {
    // Addresses start at 1
    int adr0 = (addr - 1) & 0xff;
    // Addresses are sent zero-based, split into a low byte and three high bits, with the low five
    // bits of state in bits 3 to 7 of the second byte. Example: addr 300, state 5 gives 299 =
    // 0x12B, so adr0 = 0x2B and adr1 = 1 | (5 << 3) = 41. Only eleven address bits survive, so
    // addr 0 wraps to 2047.
    int adr1 = (((addr - 1) >> 8) & 7) | ((state & 31) << 3);
    ErrorCode ec;
    // Retries without limit. Power off waits for the power lock (up to 5 s), and a full or low
    // turnout buffer pauses 500 ms. Any other code ends the loop, and only the none code counts as
    // success.
    for (;;) {
      ec = protocol.sendCommandWithValues(LocoCommand.TRNTX, new int[] {adr0, adr1});
      if (ec == ErrorCode.XPWOFF || ec == ErrorCode.XNOTSPC || ec == ErrorCode.XLOWTSP) {
        if (ec == ErrorCode.XPWOFF)
          waitPowerOff();
        else
          sleep(500);
      } else
        return ec.isNone();
    }
  }


  public final void releaseTrack() throws IOException {
    if (extendedFunctions) {
      protocol.sendCommand(LocoCommand.TRNTFREE);
    }
  }

  @Override
  public final void cancelMessage(Locomotive nc) throws IOException {
    int addr = getAddress((Assignable) nc);
    if (addr > 0 && addr <= 9999) {
      // Three result bytes: the low byte is the speed value, and in the next byte 32 is forward
      // and 16 is function 0. Functions are refreshed even when no status was read.
      int lokstate = protocol.sendCommandReadResult(LocoCommand.LOKSTS, addr, 3);
      if (lokstate >= 0) {
        int vl = lokstate & 0xff;
        int flg = (lokstate >> 8) & 0xff;
        Direction dir = (flg & 32) != 0 ? Direction.FORWARD : Direction.BACKWARD;
        setItemFlag(nc, 0, (flg & 16) != 0);
        int st = getSpeedStepLimit(nc.getController(), vl);
        st = Math.min(st, nc.getController().getNumber());
        this.setItemValueMode(nc, st, dir);
      }
      refreshFunctions(nc);
    }
  }

  @Override
  public void cancelMessageAt(Locomotive nc, int st) {
    int addr = getAddress((Assignable) nc);
    if (addr > 0 && addr <= 9999) {
      LocSpeedInfo cmd = LocSpeedInfo.create(nc, st);
      locoQueue.submit(new SendMessageTask(this, cmd));
    }
  }

  @Override
  public void cancelMessageFor(Locomotive nc, Direction dir) {
    int addr = getAddress((Assignable) nc);
    if (addr > 0 && addr <= 9999) {
      LocSpeedInfo cmd = LocSpeedInfo.createForDirection(nc, dir);
      locoQueue.submit(new SendEventTask(this, cmd));
    }
  }

  /**
   * Reads the version information from the station and handles the received packets.
   */
  protected final void refreshSlotStatus() throws IOException {
    List<byte[]> list = protocol.readVersion();
    handlePackets(list);
  }

  protected final void setSensorModules(int index, int value) throws IOException {
    protocol.sendCommandWithValues(LocoCommand.S88PSET, new int[] {index, value});
  }

  /**
   * Sends an accessory reservation.
   *
   * @param addr the accessory address
   * @param lock the lock
   */
  final void setAccessoryReservation(int addr, boolean lock) {
    int addr2 = addr & 0x7ff;
    if (lock) {
      addr2 |= 0x2000;
    }
    // 0x1000 is always set for a reservation command, and 0x2000 only when locking. The state
    // argument is always false.
    addr2 |= 0x1000;
    try {
      writeAccessory(SwitchData.of(addr2), false);
    } catch (IOException ex) {
      log2.severe("Could not write accessory reservation on address " + addr);
      handleIOException(ex);
    }
  }

  /**
   * Sends the speed steps according to the {@link LocSpeedInfo} data.
   *
   * @param ne the locomotive speed info
   * @param st the speed steps
   * @return true if the command was successfully sent, otherwise false
   * @throws IOException Signals that an I/O exception has occurred.
   */
  @Override
  protected final boolean setSpeedStep(LocSpeedInfo ne, int st) throws IOException {
    int addr = ne.getIndex();
    if (canSetSpeed()) {
      sendAccessory(ne.getMessage(), ne.getDecoder(), addr);
    }
    // 64 is always set, 16 adds the light and 32 the forward direction. This is the same flag
    // layout sendLight uses.
    int flag = ne.isEnabled() ? 64 + 16 : 64;
    if (ne.isForward()) {
      flag |= 32;
    }
    // The step goes out as the 0-127 speed that LOKSTS reads back; a stop goes out as given.
    return sendLocoCmd(addr, ne.isStop() ? st : calcSpeedSteps(ne.getDecoder(), st), flag);
  }

  public final boolean canSetSpeed() {
    return accessoryQueue2 != null;
  }

  @Override
  public void close() throws IOException {
    // The parent close runs even if releasing the track fails.
    try {
      if (hasAccessories()) {
        releaseTrack();
      }
    } finally {
      super.close();
    }
  }

  public final void turnOffSensors() throws IOException {
    protocol.sendCommand(LocoCommand.SENSOFF);
  }

  protected final void setLocoConfig(int slot, int command, int value) throws IOException {
    protocol.sendCommandWithArray(LocoCommand.LOKCFGSET, slot, new int[] {command, value});
  }

  protected void onSlotCount(int count) throws IOException {}

  protected final void readSlot(int mode) throws IOException {
    int value = protocol.readSensor(mode);
    if (value >= 0) {
      setFunctionValue(mode, value);
    }
  }

  @Override
  public final void stop() throws IOException {
    // Power off is dispatched only if the station accepted the command.
    if (sendFlag(LocoCommand.PWROFF)) {
      dispatch(PowerState.STOP);
    }
  }

}
