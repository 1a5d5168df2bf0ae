package fcc;

import app.control.PowerState;
import app.control.LocSpeedInfo;
import app.control.Scheduler;
import app.control.StreamPair;
import app.control.accessory.AccessoryController;
import app.control.accessory.SelectrixBus;
import app.project.Version;
import app.railway.control.Address;
import app.railway.control.BitVector;
import app.railway.control.ConfigurationCommand;
import app.railway.control.Direction;
import app.railway.control.Locomotive;
import app.railway.control.TrackPosition;
import app.util.EnumBitSet;
import app.util.ImmutableList2;
import app.util.Sleeper;
import extended.slx.ExtendedSlxUtils;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;

import java.io.EOFException;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FCC controller with up to 32 loco extensions.
 */
public final class LocoController extends AccessoryController {

  private static Logger log = Logger.getLogger(LocoController.class.getName());

  /**
   * Number of loco extensions.
   */
  private static final int EXT = 32;

  /**
   * Stored version of the controller.
   */
  private volatile Version version;

  private final AtomicBoolean power = new AtomicBoolean();
  private final FccChannelTable channels;
  private final FccExtensionList locos;
  private final FccStream commander;
  /**Interval of the event timer. */
  private final int eventDelay;
  private final Scheduler eventTimer;
  /**Limit after which a channel counts as expired. */
  private final int pollInterval;

  /**
   * Bus index of the main bus.
   */
  private final int firstIndex;
  /**Bus index of the default bus.
   */
  private final int lastIndex;
  /**
   * Addresses from this value on are long addresses.
   */
  private final int threshold;
  /**Protocols required by the configuration. */
  private final Set<Protocol> requiredProtocols;
  private final Set<Protocol> supportedProtocols;

  /**
   * Creates the LocomotiveInfo controller.
   *
   * @param commPair communication port to the FCC extensions
   * @param config the configuration
   */
  protected LocoController(StreamPair commPair, FccConfig config) {
    super(config, 9999, 824, 104, 109);
    config.clear();
    commander = new FccStream(commPair, config);
    eventDelay = config.getEventInterval();
    eventTimer = eventDelay > 0 ? new Scheduler("Event timer", 8) : null;
    // Without a timer the limit is 5. Otherwise it is 5000/(25+delay); example: delay 75 gives 50.
    pollInterval = eventDelay == 0 ? 5 : 5000 / (25 + eventDelay);
    firstIndex = config.getListener();
    lastIndex = config.getCurrentState();
    threshold = config.getLongAddressOffset();
    locos = new FccExtensionList(EXT);
    channels = new FccChannelTable(EXT);
    EnumBitSet<Protocol> protocolBits = config.getProtocols();
    requiredProtocols = new CopyOnWriteArraySet<>(protocolBits);
    // This set stays in place until the broadcast on address 110 replaces it through
    // setSupportedProtocols.
    ImmutableList2<Protocol> protocols = ExtendedSlxUtils.decodeProtocols(0);
    supportedProtocols = new CopyOnWriteArraySet<>(protocols);
  }

  @Override
  protected final void initializeDevices() {
    commander.closeOnce();
  }

  /**
   * Locomotive release.
   *
   * @param ext the extension
   * @throws IOException
   */
  private void releaseLoco(FccExtension ext) throws IOException {
    if(log.isLoggable(Level.CONFIG)) {
	log.config("Release " + ext);
    }
    // The extension leaves the list only if the release is acknowledged; otherwise it stays
    // registered.
    if (sendLocoCommand(ext, 2, ext.getNumber())) {
      if(log.isLoggable(Level.CONFIG)) {
	log.config(ext + " released");
      }
      locos.remove(ext);
    }
  }

  /**
   * Locomotive select decoder.
   *
   * @param ext the extension
   * @param decoder the decoder
   * @throws IOException
   */
  private void selectDecoder(FccExtension ext, ProtocolAddress decoder) throws IOException {
      if(ExtendedSlxUtils.supportsDirection(decoder)) {
	if (!sendLocoCommand(ext, 5, 1)
	  && log.isLoggable(Level.WARNING)) {
	  log.warning("Could not select decoder " + decoder);
	}
      }
  }

  /**
   * Sets the supported protocols and checks them against the required protocols.
   *
   * @param prot supported protocols
   */
  private void setSupportedProtocols(Collection<Protocol> prot) {
    if (!supportedProtocols.isEmpty()) {
	supportedProtocols.clear();
    }
    supportedProtocols.addAll(prot);
    if(log.isLoggable(Level.CONFIG)) {
	log.config("Supported protocols: " + prot);
    }
    logProtocols();
    checkProtocols();
  }

  private boolean sendLocoCommand(FccExtension ext, int cmd, int value) throws IOException {
    // Only the low 16 bits are sent, low byte first. Example: 0x1234 becomes 0x34, 0x12.
    // The command names the extension (its number, < EXT, as requestLoco got it and the POM
    // release sends it).
    return commander.requestOk(0x79, cmd, ext.getNumber(), value & 0xff, (value >>> 8) & 0xff);
  }
  private boolean sendFunctionFlag(FccExtension ext, boolean value, ProtocolAddress decoder) throws IOException {
    // Bit 1 carries the function state; bit 0 is set when the decoder supports direction.
    int flags = value ? 2 : 0;
    if(ExtendedSlxUtils.supportsDirection(decoder)) {
	flags |= 1;
    }
    return sendLocoCommand(ext, 5, flags);
  }
  /**
   * Set data from snapshot to the busses.
   *
   * @param blk the snapshot
   */
  private void applySnapshot(Snapshot blk) {
    boolean pw = true;
    // Power counts as on only if every bus track has its enabled bit set. With no buses it stays
    // true.
    for (int i = 0, n = busCount(); i < n; ++i) {
      SelectrixBus bus = busAt(i);
      for (int j = 0, size = bus.getSize(); j < size; ++j) {
	applyValue(bus, j, blk.readCell(i, j));
      }
      pw &= blk.isEnabled(i);
    }
    setPower(pw);
  }

  /**
   * Sets the power state.
   *
   * @param newPower new power state
   */
  private void setPower(boolean newPower) {
    // Dispatch happens only on a change. Since the flag starts false, an initial setPower(false)
    // sends nothing.
    if(power.compareAndSet(!newPower, newPower)) {
      dispatch(newPower ? PowerState.GO : PowerState.STOP);
    }
  }

  private void cancelEventTimer() {
    if (eventTimer != null && !eventTimer.isShutdown()) {
      eventTimer.shutdown(50);
      log.fine("Event timer canceled");
    }
  }

  /**
   * Updates the channels from the snapshot.
   *
   * @param block the snapshot block
   * @return the first expired extension or <code>null</code>
   */
  private FccExtension updateChannels(Snapshot block) {
    FccExtension stalled = null;
    for (int i = 0; i < EXT; ++i) {
	FccChannel channel = channels.getChannel(i);
	int fg = block.readNibble(i);
	int address = block.readWord(i);
	train.net.protocol.Address decoder = ExtendedSlxUtils.decodeFunctionGroup(fg, (address & 1) != 0);
	int addr = ExtendedSlxUtils.decodeAddress(decoder, address);
	// A zero address marks an unused extension; its channel is reset.
	if (addr == 0) {
	  channel.reset();
	} else {
	  boolean reversed = (address & 2) != 0;
	  // Functions are shifted up one bit and bit 0 carries the reversed flag. Example: 0x5 with
	  // address bit 1 set gives 0xB.
	  int fl = block.readDword(i) << 1;
	  if(reversed) {
	    fl |= 1;
	  }
	  int speed = block.readByte(i);
	  int dcc_step = ExtendedSlxUtils.decodeSpeedStep((ProtocolAddress) decoder, speed);
	  Direction dir = ExtendedSlxUtils.decodeDirection(speed);
	  boolean updated = false;
	  if (channel.isChanged(addr, decoder, dcc_step, dir, fl)) {
	    if(channel.getAddress() != addr && log.isLoggable(Level.FINE)) {
	      log.fine("Channel " + i + " added with address " + addr);
	    }
	    Collection<? extends Locomotive> all = getVehiclesAt(addr);
	    for(Locomotive loco : all) {
		if(isSameProtocol(loco.getController(), decoder)) {
		  Address info = loco.getAssignment();
		  if(info != null) {
		    int pos = info.indexOf(addr);
		    if (pos == 0) {
			if(loco.isReversed()) {
			  if (channel.getSpeed() != dcc_step) {
			    int l = toSpeedStep(loco, dcc_step);
			    if(loco.getPriority() != l) {
				updateItem(loco, l);
				updated = true;
			    }
			  }
			  if (channel.getDirection() != dir && loco.getStatus() != dir) {
			    updateItemMode(loco, dir);
			    updated = true;
			  }
			}
			if (channel.getFunctionMask() != fl) {
			  writeFunctions(loco, (long) fl);
			  updated = true;
			}
		    } else if(pos > 0 && channel.getFunctionMask() != fl) {
			writeFunctionStates(loco, pos - 1, fl);
			updated = true;
		    }
		  }
		}
	    }
	    // The update comes after the loop so the comparisons above see the previous channel
	    // values.
	    channel.update(addr, decoder, dcc_step, dir, fl);
	    if (updated && log.isLoggable(Level.FINE)) {
	      log.fine("Changed: " + channel);
	    }
	  }
	  // Only the first expired extension is returned per snapshot; later ones wait for the
	  // following runs.
	  if (channel.isExpired(pollInterval) && stalled == null) {
	    stalled = locos.getAt(i);
	  }
	}
    }
    return stalled;
  }

  /**
   * Broadcast power information. All registers are affected by broadcast.
   *
   * @param on <code>true</code> to switch the power on
   * @throws IOException
   */
  private void broadcastPower(boolean on) throws IOException {
      int n = busCount();
      boolean notify;
      // The requests go out under the lock and setPower runs after it. Power is reported if any
      // bus acknowledged.
      synchronized (this) {
	notify = false;
	for (int i = 0; i < n; ++i) {
	  notify |= sendPower(i, on);
	}
      }
      if (notify) {
	setPower(on);
      }
  }

  /**
   * Sends power data to one register.
   *
   * @param channel the register
   * @param on <code>true</code> to switch the power on
   * @return the result of the request
   * @throws IOException
   */
  private boolean sendPower(int channel, boolean on) throws IOException {
      return commander.requestOk(channel, 0xff, on ? 1 : 0);
  }

  /**
   * Sets the used protocols to the current config.
   *
   * @throws java.io.IOException
   */
  private synchronized void changeLocProtocols() throws IOException {
    log.config("Changing loc protocols");
    // && stops at the first failed write. The values are reset to 0 only after all four writes
    // succeed and 300 ms pass.
    if (writeDefaultBus(106, 32) && writeDefaultBus(105, 1)
        && writeDefaultBus(104, 1)
        && writeDefaultBus(106, 160)) {
      sleep(300);
      log.config("Loc protocols changed");
      writeDefaultBus(104, 0);
      writeDefaultBus(105, 0);
      writeDefaultBus(106, 0);
    }
  }

  /**
   * Requests the used locomotive extension with the address of the locomotive.
   *
   * @param loco locomotive
   * @param locAddress the address of the locomotive
   * @throws IOException
   */
    private FccExtension obtainLoco(Locomotive loco, int locAddress) throws IOException {
    if (locAddress == 0 || locAddress > maxAddress) {
      if(log.isLoggable(Level.WARNING)) {
	log.warning("Loc address to high " + locAddress);
      }
      return null;
    }
    ProtocolAddress prot = loco.getController();
    Protocol protocol = prot.getProtocol();
    if (!supportedProtocols.contains(protocol)) {
      if(log.isLoggable(Level.WARNING)) {
	log.warning("Protocol not supported " + protocol);
      }
      return null;
    }
    FccExtension ext = locos.getById(locAddress);
    if (ext != null) { //loc is already addressed
      // An existing extension is reused only when its index equals the speed steps for the
      // protocol. Otherwise the loco is reset and released, and a new extension is requested.
      if (ext.getIndex() == ExtendedSlxUtils.speedStepsFor(prot, locAddress, threshold)) {
	return ext; //already acquired
      }
      resetLoc(loco);
      releaseLoco(ext);
    }
    ext = requestLoco(loco, locAddress);
    return ext;
  }

  private void loadFullSnapshot(Snapshot block) throws IOException {
      commander.transfer(0x78, 0xc3, block.data, 0, 0x1a2);
  }

  @Override
  public void flush() throws IOException {
      broadcastPower(true);
  }

  private void checkProtocols() {
    // Nothing is checked while the required set is empty. A match or a failed change clears it so
    // later calls return at once. After a change the set is kept and address 110 is requested
    // again, so the reply rechecks.
    if (!requiredProtocols.isEmpty()) {
      if (supportedProtocols.equals(requiredProtocols)) {
	log.config("Required and supported loc protocols match");
      } else { //not identical
	try {
	    changeLocProtocols();
	    sendToFirstBus(110);
	    return;
	} catch (IOException ex) {
	    log.severe("Could not change to required protocols");
	}
      }
      requiredProtocols.clear();
    }
  }

  private FccExtension requestLoco(Locomotive loco, int locAddress) throws IOException {
    ProtocolAddress prot = loco.getController();
    int address = ExtendedSlxUtils.encodeAddress(prot, locAddress);
    int steps = ExtendedSlxUtils.speedStepsFor(prot, locAddress, threshold);
    int val = commander.request(0x79, new int[]{1, (address >>> 8) & 255, address & 255, steps});
    // A reply of EXT or more means no extension was assigned.
    if (val >= EXT) {
      if(log.isLoggable(Level.WARNING)) {
	log.warning("Could not request extension for loc '" + loco.getName()
	  + "' on address" + locAddress);
      }
      return null;
    } else {
      FccExtension ext = new FccExtension(val, locAddress, steps);
      locos.put(ext);
      selectDecoder(ext, prot);
      if(log.isLoggable(Level.CONFIG)){
	log.config("Request " + ext);
      }
      return ext;
    }
  }

  private void processEvents(Snapshot block) throws IOException {
    boolean selectrixOnly = isSelectrixOnly();
    FccExtension ext = null;
    // The snapshot is locked while filled and read. The expired extension is released after the
    // lock is dropped.
    synchronized (block) {
	if (selectrixOnly) {
	    loadEventBlock(block);
	    applySnapshot(block);
	} else { //loco protocol configured
	    loadFullSnapshot(block);
	    applySnapshot(block);
	    ext = updateChannels(block);
	}
    }
    if (ext != null) {
      releaseLoco(ext);
    }
  }

  private void startEventTimer() {
    if (eventTimer != null && eventDelay > 0) {
      Snapshot snapshot = new Snapshot();
      eventTimer.schedule(eventDelay, new SnapshotTask(this, snapshot));
    }
  }

  @Override
  protected void afterStart() {
    startEventTimer();
  }

  /**
   * I/O errors stop the event timer. Any other exception is only logged, and the timer keeps
   * running.
   */
  void handleEvents(Snapshot snapshot) {
    try {
	processEvents(snapshot);
    } catch (EOFException ex) {
	cancelEventTimer();
	handleIOException(ex);
    } catch (IOException ex) {
	cancelEventTimer();
	log.warning("Events could not be checked:" + ex);
	handleIOException(ex);
    } catch (Exception ex) {
	log.severe("Unexpected exception in event timer task:" + ex);
    }
  }

  /**
   * Resets the locomotive and releases all extensions of its addresses.
   *
   * @param loco locomotive
   * @throws IOException
   */
  @Override
  public void sendMessage(Locomotive loco) throws IOException {
    Address info = loco.getAssignment();
    if (info == null) {
      return;
    }
    // If the first address has no extension, none of the further addresses are released.
    FccExtension ext = locos.getById(info.getValue());
    if (ext == null) {
      return;
    }
    resetLoc(loco);
    releaseLoco(ext);
    for (Address next = info.getNext(); next != null; next = next.getNext()) {
      FccExtension other = locos.getById(next.getValue());
      if (other != null) {
	releaseLoco(other);
      }
    }
  }

  /**
   * Writes a configuration value of the locomotive on the main track.
   *
   * @param loco locomotive
   * @param command the configuration command
   * @param position the value to write
   * @throws IOException
   */
  @Override
  public void sendRequest(Locomotive loco, TrackPosition command, ConfigurationCommand position)
      throws IOException {
    if (command.isFirst()) {
      handleService(command.getType(), position.getUnsignedValue());
    } else if (command.isMain() && position.isWriteByte()) {
      Address info = loco.getAssignment();
      int address;
      if (info != null) {
	address = info.getValue();
      } else {
	address = 0;
      }
      if (address > 0) {
	Protocol protocol = loco.getController().getProtocol();
	int cv = command.getIndex();
	// CV and decimal addresses are split into hundreds and remainder. Example: 1234 becomes 12 and
	// 34.
	int cvHigh = cv / 100;
	int cvLow = cv % 100;
	int value = position.getUnsignedValue();
	int result;
	if (protocol.isSelectrix2()) {
	  result = commander.request(0x7a, address / 100, address % 100, cvHigh, cvLow, value);
	} else {
	  if (!protocol.isDcc()) {
	    log.config("POM not supported for protocol " + protocol);
	    return;
	  }
	  // Addresses below threshold go in one byte; longer ones are split into high and low bytes.
	  if (address < threshold) {
	    result = commander.request(0x7b, 0, address, cvHigh, cvLow, value);
	  } else {
	    result = commander.request(0x7c, address >>> 8, address & 0xff, cvHigh, cvLow, value);
	  }
	}
	// A result below EXT is an extension index. It is released after 250 ms, and -1 is reported if
	// the release fails.
	if (result < EXT) {
	  Sleeper.sleepMillis(250L);
	  if (commander.requestOk(0x79, 2, result, result, 0)) {
	    broadcastState(address, cv, value);
	    return;
	  }
	} else if (log.isLoggable(Level.WARNING)) {
	  log.warning("Error " + result + " with POM on address " + address);
	}
	broadcastState(address, cv, -1);
      }
    }
  }

  private void loadEventBlock(Snapshot block) throws IOException {
    // Loads 226 bytes at 192, filling the snapshot to its end with the track cells.
    commander.transfer(0x78, 3, block.data, 192, 226);
  }

  private boolean hasExtendedFunctions() {
    // Version 1.13 or later enables a second group of 16 functions.
    return version != null && version.isAtLeast(1, 13);
  }

  private boolean isSelectrixOnly() {
    return supportedProtocols.size() == 1
      && supportedProtocols.contains(Protocol.SELECTRIX);
  }

  @Override
  protected SelectrixBus mainBus() {
    return busAt(firstIndex);
  }

  @Override
  protected SelectrixBus defaultBus() {
    return busAt(lastIndex);
  }

  @Override
  protected void writeFunctionChannel(SelectrixBus bus, int address) throws IOException {
    // Bit 7 of the address is cleared here and set for writes in writeAccessory. A negative reply
    // leaves the bus unchanged.
    int value = commander.request(bus.getBusNumber(), address & 0x7f, 0);
    if (value >= 0) {
      applyValue(bus, address, value);
    }
  }

  /**
   * Reset locomotive. This tries to reset the locomotive (speed and function).
   *
   * @param loco locomotive
   * @throws IOException
   */
  private void resetLoc(Locomotive loco) throws IOException {
    BitVector bits = loco.getSpeedProfile();
    // Functions are cleared only if any is set, and speed is sent only if it is non-zero.
    if(bits.isAnySet()) {
      writeFunctionGroups(loco, BitVector.ofWords(0L));
    }
    if(loco.getPriority() != 0) {
      sendMessageWithCount(loco, 0, Direction.FORWARD);
    }
  }

  @Override
  protected void initLocomotives() throws IOException {
      // Stale input is discarded so it is not read as the version reply.
      commander.flushInput();
    readVersion();
    sendToFirstBus(110);
    checkProtocols();
  }

  private void readVersion() throws IOException {
    byte[] data = new byte[7];
    // Bytes 4 and 5 are read, so more than 5 bytes must arrive; byte 5 comes first.
    if (commander.transfer(0x81, data) > 5) {
      version = Version.of(data[5] & 255, data[4] & 255);
      logProtocols();
    }
  }

  private void logProtocols() {
      StringBuilder sb = new StringBuilder();
      Version v = version;
      if(v != null) {
	sb.append("Version=");
	v.appendTo(sb, "");
	sb.append(", ");
      }
      sb.append("Protocols=");
    ExtendedSlxUtils.appendProtocolNames(sb, supportedProtocols);
    sendText(sb.toString());
  }

  @Override
  protected void clearQueue() {
    cancelEventTimer();
    super.clearQueue();
  }

  @Override
  protected boolean writeAccessory(SelectrixBus bus, int address, int value) throws IOException {
    if (commander.requestOk(bus.getBusNumber(), address | 0x80, value)) {
      bus.setValue(address, value);
      return true;
    }
    return false;
  }

  @Override
  protected boolean setFunctionGroup(Locomotive loco, int address, BitVector bits, int first)
      throws IOException {
      ProtocolAddress decoder = loco.getController();
      if (decoder.getProtocol() == Protocol.SELECTRIX) {
	return super.setFunctionGroup(loco, address, bits, first);
      }
      FccExtension ext = obtainLoco(loco, address);
      if (ext == null) {
	return false;
      }
      boolean result = false;
      BitVector current = loco.getSpeedProfile();
      // Function 0 goes through the flag command. Then 16 functions go with command 22 and, on
      // newer versions, the next 16 with command 24. Example: first 0 covers F0, F1-F16 and
      // F17-F32.
      if (first == 0) {
	boolean value = bits.getBit(0);
	if (current.getBit(0) != value) {
	  result |= sendFunctionFlag(ext, value, decoder);
	}
	first = 1;
      }
      // Only groups that differ from the current profile are sent; if nothing changed the result
      // is false.
      int value = (int) bits.getBits(first, 16);
      if (current.getBits(first, 16) != value) {
	result |= sendLocoCommand(ext, 22, value);
      }
      if (hasExtendedFunctions()) {
	first += 16;
	value = (int) bits.getBits(first, 16);
	if (current.getBits(first, 16) != value) {
	  result |= sendLocoCommand(ext, 24, value);
	}
      }
      return result;
  }

  @Override
  public void stop() throws IOException {
    broadcastPower(false);
  }

  @Override
  protected boolean handleBroadcast(SelectrixBus bus, int address, int value) {
    // Only address 110 on the first bus carries protocols, in the low four bits.
    if(address == 110 && bus == firstBus()) {
      setSupportedProtocols(ExtendedSlxUtils.decodeProtocols(value & 0xf));
      return true;
    }
    return false;
  }

  /**
   * Sets the speedstep in the locomotive message.
   *
   * @param info the speedinfo
   * @return <code>true</code> if the speedstep was changed
   * @throws IOException if the locomotive could not be set in the system
   */
  @Override
  protected boolean setSpeedStep(LocSpeedInfo info, int speedStep) throws IOException {
      FccExtension ext;
      int speed;
      ProtocolAddress decoder = info.getDecoder();
    if (decoder.getProtocol() == Protocol.SELECTRIX) {
      return super.setSpeedStep(info, speedStep);
    } else { //consider protocol for speed steps
      Locomotive loco = info.getMessage();
	// The index of the speed info is used as the loco address.
	ext = obtainLoco(loco, info.getIndex());
      if (ext == null) {
	return false;
      }
      speed = ExtendedSlxUtils.encodeSpeed(decoder, speedStep, info.isStop());
    }
    int op;
    // With its own direction the frame uses op 19 and bit 7 for backward, as updateChannels reads
    // the extension's speed byte back (decodeDirection); otherwise op 3.
    if (info.hasOwnDirection()) {
      op = 19;
      if (info.isReverse()) {
	  speed |= 0x80;
      }
    } else {
      op = 3;
    }
    return sendLocoCommand(ext, op, speed);
  }
}
