/*
 * Policy for this station that creates one VersionFeature per stream pair. It stores the feedback
 * module layout as one int under the S88_MODULE_COUNT key, with 0 as the default.
 */
package app.calnevan;

import app.control.ConfigKey;
import app.control.ProtocolSession;
import app.control.StateHolder;
import app.control.StreamPair;
import app.control.session.Protocol50Policy;
import app.control.BaseConnection;
import app.control.station.Feedback;
import app.railway.control.Capabilities;
import app.railway.control.ProgrammingOperation;

public final class VersionConfig extends Protocol50Policy implements StateHolder {
  
  public VersionConfig(BaseConnection connection) {
    super(connection);
  }
  
  @Override
  public ProtocolSession createInterface(StreamPair streams) {
    return new VersionFeature(streams, this);
  }
  
  private static final Capabilities CAPABILITIES = Capabilities.createMainOps(1024, true, 
      ProgrammingOperation.WRITE_BYTE,
      ProgrammingOperation.READ_BYTE);
  
  @Override
  public final void setState(Feedback state) {
    setIntValue(ConfigKey.S88_MODULE_COUNT, state.getBits(), 0);
  }

  @Override
  public final Feedback getState() {
    // Rebuilds the Feedback from the stored bits with a count of 3. VersionFeature sends at most
    // three module bytes of it.
    return Feedback.of(getIntValue(ConfigKey.S88_MODULE_COUNT, 0), 3);
  }

}
