package app.control.accessory;

import app.control.Scheduler;
import app.control.StreamPair;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Accessory controller for a Selectrix bus connected via a stream pair.
 * <p>If an event interval is set, the whole bus is read periodically by an event timer.
 * Otherwise written values are applied to the local bus state directly.
 * </p>
 */
public final class SelectrixPort extends AccessoryController {
  private static Logger log3 = Logger.getLogger(SelectrixPort.class.getName());

  private final SelectrixBusDriver bus;
  private final int eventInterval;
  private final Scheduler eventTimer;

  /**
   * Creates a Selectrix port with data from the given settings.
   * @param streams to communicate with the bus
   * @param settings to create the port
   */
  public SelectrixPort(StreamPair streams, SelectrixSettings settings) {
    // The last argument depends on the extra-channels setting: 112 when it is set, 104 otherwise.
    super(settings, 103, 824, settings.getCurrentState() ? 112 : 104);
    settings.clear();

    int busSize = firstBus().getSize();
    bus = new SelectrixBusDriver(streams, settings, busSize);
    eventInterval = settings.getListener();
    // Only a positive interval creates a timer. With an interval of 0, writeAccessory updates the
    // local bus state itself.
    eventTimer = (eventInterval > 0) ? new Scheduler("Event timer", 8) : null;
  }


  /**
   * Reads the whole bus and applies each reply byte to the first bus. Both branches do the same;
   * the FINER branch also logs how long the read took. bus.getValue(i) returns the address byte
   * sent for channel i, and that byte is used as the channel offset. & 0xff turns the signed byte
   * into 0..255.
   */
  private void processBuffer(byte[] buffer) throws IOException {
    if (log3.isLoggable(Level.FINER)) {
      long time = System.currentTimeMillis();
      SelectrixBus bus1 = firstBus();
      int busSize = bus.readBus(buffer);
      long duration = System.currentTimeMillis() - time;
      log3.finer("Bus read "+duration+" ms");

      for (int i = 0; i < busSize; i++)
        applyValue(bus1, bus.getValue(i), buffer[i] & 0xff);
    }
    else {
      SelectrixBus bus1 = firstBus();
      int busSize = bus.readBus(buffer);
      for (int i = 0; i < busSize; i++)
        applyValue(bus1, bus.getValue(i), buffer[i] & 0xff);
    }
  }


  /**
   * Does nothing without a timer or once it is shut down, so the error paths and clearQueue can
   * all call it.
   */
  private void stopEventTimer() {
    if (eventTimer != null && !eventTimer.isShutdown()) {
      eventTimer.shutdown(50);
      log3.fine("Event timer canceled");
    }
  }


  @Override
  protected void initializeDevices() {
    bus.closeOnce();
  }

  @Override
  protected void initLocomotives() throws IOException {
    bus.flushInput();
  }


  /** Starts the event timer.
   */
  @Override
  protected void afterStart() {
    startEventTimer();
  }


  @Override
  protected void clearQueue() {
    // The timer is stopped before the queue is cleared, so no further periodic reads are
    // scheduled.
    stopEventTimer();
    super.clearQueue();
  }


  private void startEventTimer() {
    if (eventTimer != null && eventInterval > 0)
      eventTimer.schedule(eventInterval, new BusReadTask(this));
  }


  @Override
  protected void writeFunctionChannel(SelectrixBus bus, int offset) throws IOException {
    // Reads one channel from the hardware and stores it in the given local bus.
    applyValue(bus, offset, this.bus.readChannel(offset));
  }


  /**
   * Runs on the event timer. Stream failures stop the timer and go to onError; an EOFException is
   * not logged here. Any other exception is only logged, and the timer keeps running.
   */
  void readEvents(byte[] buffer) {
    try {
      processBuffer(buffer);
    }
    catch (EOFException ex) {  // fatal
      stopEventTimer();
      handleIOException(ex);
    }
    catch (IOException ex) {
      stopEventTimer();
      log3.warning("Events could not be checked:" + ex);
      handleIOException(ex);
    }
    catch (Exception ex) {
      log3.severe("Unexpected exception in event timer task:" + ex);
    }
  }


  // without event timer the local bus state is updated directly
  @Override
  protected boolean writeAccessory(SelectrixBus bus, int offset, int value) throws IOException {
    // The channel is always sent to the hardware. With a timer, the local state is left for the
    // next periodic read.
    this.bus.setChannel(offset, value);
    if (eventInterval == 0)
      bus.setValue(offset, value);
    return true;
  }

}
