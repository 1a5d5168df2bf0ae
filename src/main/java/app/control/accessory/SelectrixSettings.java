package app.control.accessory;

import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.ProtocolSession;
import app.control.StreamPair;

/**
 * The settings for a {@link SelectrixSystem}.
 */
public final class SelectrixSettings extends AcceptingBase {

  public SelectrixSettings(BaseConnection connection) {
    super(connection);
  }


  @Override
  public ProtocolSession createInterface(StreamPair streams) {
    // Each call creates a new port bound to these settings.
    return new SelectrixPort(streams, this);
  }


  /**
   * Sets the time between two event checks (in ms).
   * @param millis the interval
   */
  public void setEventInterval(int millis) {
    // This uses the same key and 250 default as getListener(). A value of 0 means the port runs
    // without an event timer.
    setIntValue(ConfigKey.EVENT_INTERVAL, millis, 250);
  }

  /**
   * Return the time interval between two event checks (in ms).
   * @return the interval or a default value
   */
  public int getListener() {
    return getIntValue(ConfigKey.EVENT_INTERVAL, 250);
  }

  public boolean getCurrentState() {
    // The extra-channels flag changes the last constructor argument that SelectrixPort passes to
    // its controller.
    return getBoolValue(ConfigKey.EXTRA_CHANNELS, false);
  }

}
