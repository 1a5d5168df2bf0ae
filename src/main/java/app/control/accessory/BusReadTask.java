package app.control.accessory;

/**
 * Bus event reader run by the event timer of a {@link SelectrixPort}.
 */
class BusReadTask implements Runnable {

  final SelectrixPort port;
  private final byte[] buffer;

  BusReadTask(SelectrixPort port) {
    this.port = port;
    // One buffer is reused for every run. readBus fills at most these 128 bytes and skips any
    // further replies.
    buffer = new byte[128];
  }

  @Override
  public void run() {
    port.readEvents(buffer);
  }
}
